// Stands in for the media server: an in-memory HTTP server on 127.0.0.1 answering the SDP exchange
// (/exchange) and leave (/exit) requests of the library's media signal client.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServer {

    private static final String OK = "10000";
    private static final String TOKEN_ERROR = "41001";
    private static final String UNKNOWN_TOKEN = "40001";
    private static final String TINY_SUFFIX = "_tiny";
    private static final int AUDIO = 0;
    private static final int VIDEO = 1;

    private final HttpServer server;
    /**
     * token -> the caller's room and publications.
     */
    private final Map<String, Caller> callers = new HashMap<>();

    private MediaServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1 at port, or at a free port when port is 0.
     */
    public static MediaServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final MediaServer mediaServer = new MediaServer(httpServer);
        httpServer.createContext("/exchange", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject body = readBody(exchange);
                String answer = null;
                if (body != null) {
                    try {
                        String roomId = exchange.getRequestHeaders().getFirst("RoomId");
                        answer = mediaServer.exchange(roomId != null ? roomId : "", body);
                    } catch (JSONException e) {
                        answer = null;
                    }
                }
                respond(exchange, answer);
            }
        });
        httpServer.createContext("/exit", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject body = readBody(exchange);
                respond(exchange, body == null ? null : mediaServer.exit(body.optString("token")));
            }
        });
        httpServer.start();
        return mediaServer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MediaServer mediaServer = start(port);
        System.out.println(mediaServer.getUrl());
    }

    private synchronized String exchange(String roomId, JSONObject body) throws JSONException {
        String token = body.optString("token");
        if (token.isEmpty()) {
            return new JSONObject().put("resultCode", TOKEN_ERROR).toString();
        }
        String offer = body.getJSONObject("sdp").getString("sdp");
        JSONArray subscribeList = body.optJSONArray("subscribeList");

        // The offer's sections and the tracks in them.
        List<Section> sections = new ArrayList<>();
        Map<String, Publication> publications = new LinkedHashMap<>();
        Section section = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section(line);
                sections.add(section);
            } else if (section != null && (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:"))) {
                section.lines.add(line);
            } else if (section != null && section.kind >= 0 && line.startsWith("a=msid:")) {
                String[] parts = line.substring("a=msid:".length()).trim().split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                boolean tiny = parts[0].endsWith(TINY_SUFFIX);
                String label = tiny ? parts[0].substring(0, parts[0].length() - TINY_SUFFIX.length()) : parts[0];
                String key = label + " " + section.kind;
                Publication publication = publications.get(key);
                if (publication == null) {
                    publication = new Publication(label, section.kind);
                    publications.put(key, publication);
                }
                if (tiny) {
                    publication.tinyTrackId = parts[1];
                } else {
                    publication.trackId = parts[1];
                }
            }
        }

        // A stream with only a tiny layer is no publication.
        List<Publication> published = new ArrayList<>();
        for (Publication publication : publications.values()) {
            if (publication.trackId != null) {
                publication.uri = roomId + "/" + publication.label + "/" + publication.trackId;
                published.add(publication);
            }
        }
        callers.put(token, new Caller(roomId, published));

        // The tracks of the room behind the subscribed uris, by kind.
        Map<Integer, List<String>> forwarded = new HashMap<>();
        if (subscribeList != null) {
            for (int i = 0; i < subscribeList.length(); i++) {
                JSONObject subscription = subscribeList.getJSONObject(i);
                Publication publication = find(roomId, subscription.optString("uri"));
                if (publication == null) {
                    continue;
                }
                String trackId = subscription.optInt("simulcast") == 2 && publication.tinyTrackId != null
                        ? publication.tinyTrackId : publication.trackId;
                List<String> lines = forwarded.get(publication.kind);
                if (lines == null) {
                    lines = new ArrayList<>();
                    forwarded.put(publication.kind, lines);
                }
                lines.add("a=msid:" + publication.label + " " + trackId);
            }
        }

        // The answer keeps only the m=, mid and rtpmap lines of each offer section plus the
        // forwarded msid lines. It has no ICE credentials, candidates or DTLS fingerprint, so
        // unlike an SDP answer from a real media server it cannot set up a media connection.
        StringBuilder answer = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Section s : sections) {
            answer.append(s.mLine).append("\r\n");
            for (String line : s.lines) {
                answer.append(line).append("\r\n");
            }
            List<String> lines = forwarded.get(s.kind);
            if (lines != null) {
                for (String line : lines) {
                    answer.append(line).append("\r\n");
                }
            }
        }

        JSONArray publishList = new JSONArray();
        for (Publication publication : published) {
            publishList.put(new JSONObject()
                    .put("msid", publication.label)
                    .put("mediaType", publication.kind)
                    .put("uri", publication.uri)
                    .put("tag", publication.label.substring(publication.label.lastIndexOf('_') + 1))
                    .putOpt("features", publication.tinyTrackId != null ? "simulcast" : null)
                    .put("state", 1));
        }
        return new JSONObject()
                .put("resultCode", OK)
                .put("sdp", new JSONObject().put("type", "answer").put("sdp", answer.toString()))
                .put("publishList", publishList)
                .toString();
    }

    private synchronized String exit(String token) {
        String resultCode = callers.remove(token) != null ? OK : UNKNOWN_TOKEN;
        return "{\"resultCode\":\"" + resultCode + "\"}";
    }

    private Publication find(String roomId, String uri) {
        for (Caller caller : callers.values()) {
            if (!caller.roomId.equals(roomId)) {
                continue;
            }
            for (Publication publication : caller.publications) {
                if (publication.uri.equals(uri)) {
                    return publication;
                }
            }
        }
        return null;
    }

    /**
     * The body as JSON, or null when it can't be read as JSON.
     */
    private static JSONObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        try {
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null answer is a request that can't be read: HTTP 400.
     */
    private static void respond(HttpExchange exchange, String answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Section {
        final String mLine;
        final int kind;
        final List<String> lines = new ArrayList<>();

        Section(String mLine) {
            this.mLine = mLine;
            this.kind = mLine.startsWith("m=audio") ? AUDIO : mLine.startsWith("m=video") ? VIDEO : -1;
        }
    }

    private static class Publication {
        final String label;
        final int kind;
        String trackId;
        String tinyTrackId;
        String uri;

        Publication(String label, int kind) {
            this.label = label;
            this.kind = kind;
        }
    }

    private static class Caller {
        final String roomId;
        final List<Publication> publications;

        Caller(String roomId, List<Publication> publications) {
            this.roomId = roomId;
            this.publications = publications;
        }
    }
}
