/*
 * Checks how the media client picks its server and token and handles exchange answers: a server
 * that keeps rejecting the token, a tokenless first offer, a server named in VoIP info, other
 * result codes, and an answer that arrives after the room was left. Each case points the engine at
 * a server and calls release() so the client reads address and token again, then restores the
 * shared server.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.IMLibRTCClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MediaServerTokenTest extends RtcTestBase {

    /**
     * The media server address and token, and the one-resend rule. The media client keeps its
     * server and token for the JVM; release() makes it read them again.
     */
    @Test
    public void mediaServerAndTokenRefresh() throws Exception {
        RongMediaSignalClient client = RongMediaSignalClient.getInstance();

        // A server that always rejects the token: one new token, one resend, then the error.
        AtomicInteger exchanges = new AtomicInteger();
        // Port 0 makes the system pick a free port, which getAddress reads back for the url.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rejecting.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/exchange")) {
                exchanges.incrementAndGet();
            }
            // The request body is read before the reply, and every path gets resultCode 41001.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"resultCode\":\"41001\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        rejecting.start();
        RongRTCEngine.getInstance().setMediaServerUrl("http://127.0.0.1:" + rejecting.getAddress().getPort());
        client.release();
        RongRTCRoom room = join("token1");
        Result rejected = new Result();
        room.getLocalUser().publishDefaultAVStream(rejected);
        rejected.await();
        assertEquals(RTCErrorCode.RongRTCTokenError, rejected.code);
        // The two exchanges are the first offer and one resend with a new token; the second
        // rejection ends as RongRTCTokenError with no further retry.
        assertEquals(2, exchanges.get());
        quit("token1");
        client.release();
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
        rejecting.stop(0);

        // No VoIP info: the set url is used. Its first offer has no token and is answered 41001,
        // so the publish succeeds only through the new token, and again once the token is gone.
        for (String roomId : Arrays.asList("token2", "token2-again")) {
            // Releasing before each publish drops the token from the round before, so
            // "token2-again" also starts without one.
            client.release();
            publishDefault(roomId);
            quit(roomId);
        }
        client.release();

        // VoIP info: the publication lands on its media server.
        MediaServer second = MediaServer.start(0);
        // The VoIP info names a second server and token; after release the client uses them
        // instead of the set url.
        IMLibRTCClient.voIPInfo = new JSONObject().put("callEngine", new JSONArray().put(new JSONObject()
                .put("rtcToken", "voip-token").put("mediaServer", second.getUrl()).put("maxStreamCount", 2))).toString();
        client.release();
        room = publishDefault("token3");
        String videoUri = room.getLocalUser().getDefaultVideoStream().getMediaUrl();
        String answer = subscribeOn(second.getUrl(), "token3", videoUri);
        // An msid line for alice's stream on the second server shows that the publication went
        // there.
        assertTrue(answer, answer.contains("a=msid:alice_RongCloudRTC "));
        quit("token3");
        IMLibRTCClient.voIPInfo = null;
        client.release();
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
        second.stop();
    }

    /**
     * Another result code fails the publish with its RTCErrorCode; an answer that comes after the
     * room was left fails it as well.
     */
    @Test
    public void exchangeFailures() throws Exception {
        // Result code 50002 must come back as RongRTCCodeRoomNotExist; later the reply becomes a
        // success answer.
        AtomicReference<String> reply = new AtomicReference<>("{\"resultCode\":\"50002\"}");
        // A count of zero lets exchanges answer at once; the second part puts in a latch of one to
        // hold the answer.
        AtomicReference<CountDownLatch> hold = new AtomicReference<>(new CountDownLatch(0));
        AtomicInteger exchanges = new AtomicInteger();
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while an exchange waits on the latch.
        media.setExecutor(Executors.newCachedThreadPool());
        media.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String body = "{\"resultCode\":\"10000\"}";
            if (exchange.getRequestURI().getPath().equals("/exchange")) {
                exchanges.incrementAndGet();
                try {
                    hold.get().await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body = reply.get();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        media.start();
        RongRTCEngine.getInstance().setMediaServerUrl("http://127.0.0.1:" + media.getAddress().getPort());
        RongMediaSignalClient.getInstance().release();
        try {
            RongRTCRoom room = join("code");
            Result published = new Result();
            room.getLocalUser().publishDefaultAVStream(published);
            published.await();
            assertEquals(RTCErrorCode.RongRTCCodeRoomNotExist, published.code);
            quit("code");

            reply.set("{\"resultCode\":\"10000\",\"sdp\":{\"type\":\"answer\",\"sdp\":\"v=0\"},\"publishList\":[]}");
            hold.set(new CountDownLatch(1));
            room = join("late");
            published = new Result();
            room.getLocalUser().publishDefaultAVStream(published);
            // The count reaches 2 once the late room's offer is held; the first count is the
            // failed publish in "code".
            await(() -> exchanges.get() == 2);
            Result left = new Result();
            // The room is left while the answer is held, then the latch opens, so the answer
            // arrives after the quit and the publish fails with RongRTCCodeInitError.
            RongRTCEngine.getInstance().quitRoom("late", left);
            hold.get().countDown();
            published.await();
            assertEquals(RTCErrorCode.RongRTCCodeInitError, published.code);
            left.assertOk();
        } finally {
            // Runs even when an assertion fails, so the client goes back to the shared server.
            RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
            RongMediaSignalClient.getInstance().release();
            media.stop(0);
        }
    }

    private void quit(String roomId) {
        Result quit = new Result();
        RongRTCEngine.getInstance().quitRoom(roomId, quit);
        quit.assertOk();
    }

    /** Another member's exchange on the given media server subscribing uri; returns the answer SDP. */
    private static String subscribeOn(String url, String roomId, String uri) throws Exception {
        JSONObject offer = new JSONObject()
                .put("sdp", new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n"))
                .put("subscribeList", new JSONArray().put(new JSONObject().put("uri", uri).put("simulcast", 1)))
                .put("token", "bob-token");
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/exchange").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("RoomId", roomId);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(offer.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("sdp").getString("sdp");
        }
    }
}
