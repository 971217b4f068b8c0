/*
 * Holds one request for HttpClient, built only through Builder: the method defaults to GET, the
 * body to null, which HttpClient takes as no body, and headers keep the order they were added in.
 */
package cn.rongcloud.rtc.media.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request for HttpClient: url, method, headers and a string body.
 */
public class Request {

    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final String body;

    private Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = builder.headers;
        body = builder.body;
    }

    /**
     * Package-private, so only classes in this package, such as HttpClient, read a request back.
     */
    String getUrl() {
        return url;
    }

    String getMethod() {
        return method;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    String getBody() {
        return body;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * A repeated header name replaces the earlier value instead of adding a second one.
         */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
