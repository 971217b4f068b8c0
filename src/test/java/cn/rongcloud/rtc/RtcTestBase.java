/*
 * Shared harness for the RTC tests. Before each test it grants permissions, registers two cameras,
 * initialises and connects the IM client, points the engine at the media server and registers one
 * Events listener; after each test it quits any room still joined. All waiting goes through await,
 * which runs the Robolectric main looper until a condition holds or 20 seconds pass, because
 * callbacks are delivered on that looper. Result and JoinResult hold the answer of one call,
 * Events turns listener calls into strings, RecordingView records what a video view was told, and
 * Peer drives a second member through its own IM client and direct HTTP calls to the server.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;

import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.JoinRoomUICallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the library as its IM host does (init, connect as "alice") against one media server
 * replacement for the whole run, and leaves any room a test joined.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestBase {

    /**
     * The local user id; urisOf looks for this member in the member lists.
     */
    protected static final String ME = "alice";
    /**
     * Static, so the first startHost starts the server and every later test reuses it.
     */
    protected static MediaServer server;
    protected Application app;
    /**
     * Created per test instance, so each test starts with empty call and stream lists.
     */
    protected final Events events = new Events();

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = MediaServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Two cameras, front and back, are registered before every test, which is what a default
        // publish uses for video.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        RongIMClient.init(app, "appKey");
        RongIMClient.connect(ME, null);
        // The engine has to know the server url before any test joins a room.
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
        CenterManager.getInstance().registerEventsListener(events);
    }

    @After
    public void leaveRoom() {
        RongRTCRoom room = CenterManager.getInstance().getRongRTCRoom();
        // Only a room that is still joined is quit. The quit is awaited and the looper drained so
        // that its callbacks run before the next test begins.
        if (room != null) {
            Result result = new Result();
            RongRTCEngine.getInstance().quitRoom(room.getRoomId(), result);
            // Only the answer's arrival is awaited; a failed quit does not fail the test.
            result.await();
        }
        idle();
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 20 seconds. Each round runs pending main-looper tasks and then sleeps 10
        // ms, and fail throws once the time has passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wraps the interruption in an unchecked exception, so that lambdas and callers
                // need not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected RongRTCRoom join(String roomId) {
        JoinResult result = new JoinResult();
        RongRTCEngine.getInstance().joinRoom(roomId, result);
        result.await();
        // A join that reports any error code fails the test here, so callers can use the returned
        // room directly.
        assertEquals(null, result.code);
        return result.room;
    }

    protected RongRTCRoom publishDefault(String roomId) {
        RongRTCRoom room = join(roomId);
        Result published = new Result();
        room.getLocalUser().publishDefaultAVStream(published);
        published.assertOk();
        return room;
    }

    /** Waits for the remote user's published streams and subscribes them. */
    protected List<RongRTCAVInputStream> subscribe(RongRTCRoom room, String userId) {
        // Exactly two streams are expected, the audio and video pair that Peer.publish announces;
        // a different count times out.
        await(() -> room.getRemoteUser(userId) != null && room.getRemoteUser(userId).getRemoteAVStreams().size() == 2);
        RongRTCRemoteUser remoteUser = room.getRemoteUser(userId);
        // A copy of the user's list is passed to the subscribe call and returned to the test.
        List<RongRTCAVInputStream> streams = new ArrayList<>(remoteUser.getRemoteAVStreams());
        Result subscribed = new Result();
        remoteUser.subscribeAvStream(streams, subscribed);
        subscribed.assertOk();
        return streams;
    }

    /** A view that records the frames it is given, its mirror settings and what it may render. */
    public static class RecordingView extends RongRTCVideoView {
        /**
         * Each override records its argument and then delegates to the real view, so rendering
         * behaves as usual.
         */
        public final AtomicInteger frames = new AtomicInteger();
        public final List<Boolean> mirrors = new CopyOnWriteArrayList<>();
        public final List<Boolean> allowed = new CopyOnWriteArrayList<>();

        public RecordingView(Context context) {
            super(context);
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            frames.incrementAndGet();
            super.renderFrame(frame);
        }

        @Override
        public void setMirror(boolean mirror) {
            mirrors.add(mirror);
            super.setMirror(mirror);
        }

        @Override
        public void setAllowRenderer(boolean allowRenderer) {
            allowed.add(allowRenderer);
            super.setAllowRenderer(allowRenderer);
        }
    }

    /** The push content an app sends with an attribute change. */
    @MessageTag("Test:Note")
    public static class Note extends MessageContent {
        @Override
        public byte[] encode() {
            // Encodes as an empty JSON object, and there is nothing to write to a parcel.
            return "{}".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /** What a room's events listener heard, one "method:user" or "method:user:tag" entry a call. */
    public static class Events implements RongRTCEventsListener {
        /**
         * Entries look like "publish:bob:2", "modify:bob:NORMAL" or "track:bob:tag", in the order
         * the listener was called.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public final List<RongRTCAVInputStream> streams = new CopyOnWriteArrayList<>();

        public void awaitCall(String call) {
            await(() -> calls.contains(call));
        }

        @Override
        public void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> list) {
            // Collects the streams from every publish call, in arrival order.
            streams.addAll(list);
            calls.add("publish:" + remoteUser.getUserId() + ":" + list.size());
        }

        @Override
        public void onRemoteUserModifyResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> list) {
            // Only the first stream's state is recorded, so a modify of several streams gives one
            // entry.
            calls.add("modify:" + remoteUser.getUserId() + ":" + list.get(0).getResourceState());
        }

        @Override
        public void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> list) {
            calls.add("unpublish:" + remoteUser.getUserId() + ":" + list.size());
        }

        @Override
        public void onUserJoined(RongRTCRemoteUser remoteUser) {
            calls.add("joined:" + remoteUser.getUserId());
        }

        @Override
        public void onUserLeft(RongRTCRemoteUser remoteUser) {
            calls.add("left:" + remoteUser.getUserId());
        }

        @Override
        public void onUserOffline(RongRTCRemoteUser remoteUser) {
            calls.add("offline:" + remoteUser.getUserId());
        }

        @Override
        public void onTrackAdd(String userId, String tag) {
            calls.add("track:" + userId + ":" + tag);
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            calls.add("frame:" + userId + ":" + tag);
        }

        @Override
        public void onExceptionalquit() {
            calls.add("exceptionalquit");
        }
    }

    /** A result callback the test waits on. */
    public static class Result extends RongRTCResultUICallBack {
        public volatile boolean done;
        /**
         * Stays null on success, which is what assertOk checks; it is written before done, so a
         * waiter that sees done also sees it.
         */
        public volatile RTCErrorCode code;

        @Override
        public void onUiSuccess() {
            done = true;
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            code = errorCode;
            done = true;
        }

        /**
         * Waits only until an answer arrives, whether success or failure.
         */
        public void await() {
            RtcTestBase.await(() -> done);
        }

        public void assertOk() {
            await();
            assertEquals(null, code);
        }
    }

    public static class JoinResult extends JoinRoomUICallBack {
        public volatile boolean done;
        /**
         * Set before done, so a waiter that sees done can read the joined room.
         */
        public volatile RongRTCRoom room;
        public volatile RTCErrorCode code;

        @Override
        protected void onUiSuccess(RongRTCRoom rtcRoom) {
            room = rtcRoom;
            done = true;
        }

        @Override
        protected void onUiFailed(RTCErrorCode errorCode) {
            code = errorCode;
            done = true;
        }

        public void await() {
            RtcTestBase.await(() -> done);
        }
    }

    /** Another member, played through the IM stand-in and the media server's own protocol. */
    public static class Peer {
        public final String userId;
        public final IMLibRTCClient im;

        public Peer(String userId) {
            this.userId = userId;
            this.im = new IMLibRTCClient(userId);
        }

        public List<RTCUser> join(String roomId) {
            final List<RTCUser> members = new CopyOnWriteArrayList<>();
            // A one-element array lets the anonymous callback set the flag. An error also sets it,
            // so a failed join returns an empty list instead of hanging.
            final boolean[] done = new boolean[1];
            im.joinRTCRoomAndGetData(roomId, new IRongCallback.IRTCDataCallback() {
                @Override
                public void onSuccess(List<RTCUser> data, int viewerCount) {
                    members.addAll(data);
                    done[0] = true;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    done[0] = true;
                }
            });
            RtcTestBase.await(() -> done[0]);
            return members;
        }

        /** Posts an offer naming its stream (with a tiny layer) and announces the returned list. */
        public JSONArray publish(String roomId) throws Exception {
            // The label is used as the stream msid in both media sections, and the video section
            // adds a second "_tiny" msid.
            String label = userId + "_RongCloudRTC";
            String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                    + "a=msid:" + label + " " + userId + "_audio\r\n"
                    + "m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000\r\n"
                    + "a=msid:" + label + " " + userId + "_video\r\n"
                    + "a=msid:" + label + "_tiny " + userId + "_video_tiny\r\n";
            // The offer body holds the sdp object, an empty subscribe list and a token built from
            // the user id.
            JSONObject offer = new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", sdp))
                    .put("subscribeList", new JSONArray()).put("token", userId + "-token");
            // The server's "publishList" has one entry per published stream, and the same entries
            // become the announced data.
            JSONArray list = post("/exchange", roomId, offer).getJSONArray("publishList");
            List<MediaResourceInfo> infos = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                infos.add(new MediaResourceInfo(list.getJSONObject(i)));
            }
            // Stores the list under "uris" and sends a PublishResource message carrying the same
            // entries, which is how the local room learns of them.
            send(roomId, "uris", list.toString(), "RCRTC:PublishResource",
                    new String(new PublishResourceMessage(infos).encode(), StandardCharsets.UTF_8));
            return list;
        }

        /** Keeps key/value in its member data and sends the message to the room. */
        public void send(String roomId, String key, String value, String objectName, String content) {
            final boolean[] done = new boolean[1];
            // The done flag is set on error as well, and the outcome is not checked.
            im.rtcPutInnerDatum(roomId, 2, key, value, objectName, content, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    done[0] = true;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    done[0] = true;
                }
            });
            RtcTestBase.await(() -> done[0]);
        }

        public void leave(String roomId) {
            final boolean[] done = new boolean[1];
            im.exitRTCRoom(roomId, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    done[0] = true;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    done[0] = true;
                }
            });
            RtcTestBase.await(() -> done[0]);
        }

        JSONObject post(String path, String roomId, JSONObject body) throws Exception {
            // The room is passed in a RoomId header on a POST with a JSON body.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("RoomId", roomId);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The call fails unless the HTTP status is 200 and "resultCode" equals "10000"; the
            // whole answer becomes the assertion message.
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                assertTrue(answer.toString(), answer.getString("resultCode").equals("10000"));
                return answer;
            }
        }
    }
}
