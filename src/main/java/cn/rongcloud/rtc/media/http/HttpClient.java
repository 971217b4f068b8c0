/*
 * Runs each Request on a pool thread: it opens an HttpURLConnection, sets the method and headers,
 * writes the optional UTF-8 body, and reads the response body only on HTTP 200. Each request ends
 * in exactly one callback, made on that pool thread.
 */
package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests with HttpURLConnection on a background thread and answers on that thread.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * One shared client; every caller of getDefault uses the same thread pool.
     */
    private static HttpClient defaultClient = new HttpClient();
    /**
     * A cached pool makes threads as needed, so requests run at the same time with no order
     * between them.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpClient getDefault() {
        return defaultClient;
    }

    public interface ResultCallback {
        /**
         * HTTP 200, with the response body.
         */
        void onResponse(String result);

        /**
         * Any other HTTP status.
         */
        void onFailure(int errorCode);

        /**
         * The request could not be sent or its answer not read.
         */
        void onError(IOException exception);
    }

    /**
     * Returns at once; the outcome arrives later through the callback.
     */
    public void request(final Request request, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    private void execute(Request request, ResultCallback callback) {
        HttpURLConnection connection = null;
        int code;
        String result = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod(request.getMethod());
            // Headers are set before getOutputStream or getResponseCode, since those connect and
            // headers can no longer be changed after that.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(request.getBody().getBytes("UTF-8"));
                outputStream.close();
            }
            // getResponseCode returns 4xx and 5xx codes rather than throwing, so a 404 reaches
            // onFailure(404); any other status but 200, such as 201, also goes there.
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result = readString(connection.getInputStream());
            }
        } catch (IOException e) {
            FinLog.e(TAG, "request " + request.getUrl() + " error: " + e);
            callback.onError(e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // code is always assigned here, because every path that fails before setting it returns
        // from the catch.
        if (code == HttpURLConnection.HTTP_OK) {
            callback.onResponse(result);
        } else {
            FinLog.e(TAG, "request " + request.getUrl() + " failed, code = " + code);
            callback.onFailure(code);
        }
    }

    /**
     * Bytes are collected first and decoded once at the end, so a UTF-8 character split across two
     * 4096-byte reads still decodes correctly.
     */
    private static String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toString("UTF-8");
    }
}
