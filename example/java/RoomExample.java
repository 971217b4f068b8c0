/*
 * Drives a full call scenario against the RTC engine under Robolectric and prints the library's
 * answer at each step. It starts a local media server, sets up fake cameras and permissions,
 * connects the IM client as alice, joins a room, starts local capture and publishes. A second IM
 * client, bob, then joins and publishes over HTTP and an IM announcement, so alice can subscribe
 * to him. The run ends by muting the camera, writing and reading a room attribute, and quitting.
 * Each asynchronous step is made synchronous with await, which idles the main looper until a
 * condition holds, and the Events listener fills the shared events list that those waits test.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCEngine;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.JoinRoomUICallBack;
import cn.rongcloud.rtc.proxy.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: does an app's and the IM host's part under Robolectric and prints what the library
 * answers at each step. Run with: mvn -B test -Dtest=RoomExample
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    /**
     * The one room id used by alice's join and quit, bob's join, the RoomId header of bob's HTTP
     * offer and bob's announcement; all of them must name the same room for alice to see bob.
     */
    private static final String ROOM = "example-room";
    /**
     * Written by the Events listener from library callback threads and read by await conditions on
     * the test thread; a CopyOnWriteArrayList lets add and contains overlap without locking. The
     * awaited strings, such as "joined bob", must match the formats built in Events exactly or the
     * wait times out.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // The server's URL is handed both to the engine and to bob's own HTTP post, so both sides
        // reach this one server instance.
        MediaServer server = MediaServer.start(0);
        step("media server replacement", server.getUrl());

        Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone permissions are granted on the shadow application before any
        // capture starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Registers a front camera as id 0 and a back camera as id 1 with ShadowCamera, so camera
        // queries under Robolectric find both.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);

        RongIMClient.init(app, "example-app-key");
        // The connected user id, alice, is the local id that later shows up in event keys such as
        // "first frame alice/RongCloudRTC".
        RongIMClient.connect("alice", null);
        step("IM user", RongIMClient.getInstance().getCurrentUserId());
        // Set before joinRoom so the engine's media requests go to the local server.
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
        // Registered before the join so bob's arrival, publish and first frames are all recorded
        // in events.
        CenterManager.getInstance().registerEventsListener(new Events());

        // Holds either the joined RongRTCRoom or an RTCErrorCode; typing it as Object lets one
        // reference carry both outcomes, and await only needs it to become non-null.
        AtomicReference<Object> joined = new AtomicReference<>();
        RongRTCEngine.getInstance().joinRoom(ROOM, new JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(RongRTCRoom room) {
                joined.set(room);
            }

            @Override
            protected void onUiFailed(RTCErrorCode code) {
                joined.set(code);
            }
        });
        // await idles the main looper between checks, so any callback the library posts there can
        // run; a plain spin on the test thread would only wait until the timeout.
        await(() -> joined.get() != null);
        // On failure the error code is printed and the test returns without failing.
        if (!(joined.get() instanceof RongRTCRoom)) {
            step("join", joined.get());
            return;
        }
        RongRTCRoom room = (RongRTCRoom) joined.get();
        step("join", room.getRoomId() + ", in room: " + CenterManager.getInstance().isInRoom());

        // The view is set on the capture before startCameraCapture, so the first captured frame
        // reaches it and its first-frame event, recorded as "first frame alice/RongCloudRTC", ends
        // the next wait.
        RongRTCVideoView localView = RongRTCEngine.getInstance().createVideoView(app);
        RongRTCCapture.getInstance().setRongRTCVideoView(localView);
        RongRTCCapture.getInstance().startCameraCapture();
        await(() -> events.contains("first frame alice/RongCloudRTC"));
        step("preview", "first local frame drawn");

        // result blocks until the publish callback answers and yields "success" or "failed" with
        // the code.
        step("publish default streams", result(cb -> room.getLocalUser().publishDefaultAVStream(cb)));
        step("local streams", room.getLocalUser().getLocalAvStreams());

        // A second member, bob, played through the stand-ins' own protocols.
        IMLibRTCClient bob = new IMLibRTCClient("bob");
        // Filled by bob's join callback; onError is empty, so on failure the list stays empty and
        // the printed count is 0.
        List<RTCUser> members = new ArrayList<>();
        bob.joinRTCRoomAndGetData(ROOM, new IRongCallback.IRTCDataCallback() {
            @Override
            public void onSuccess(List<RTCUser> data, int viewerCount) {
                members.addAll(data);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        // Waits on alice's listener, not on bob's callback, so the printed member count shows
        // whatever bob's callback has added by that moment.
        await(() -> events.contains("joined bob"));
        step("bob joins", "alice's listener heard onUserJoined(bob); bob sees " + members.size() + " member(s)");
        JSONArray publishList = publishAsBob(server, bob);
        // The offer from publishAsBob has one audio and one video section, so alice's view of bob
        // is complete once two remote streams are listed.
        await(() -> room.getRemoteUser("bob") != null && room.getRemoteUser("bob").getRemoteAVStreams().size() == 2);
        step("bob publishes", publishList);

        RongRTCRemoteUser remoteBob = room.getRemoteUser("bob");
        // Each remote stream gets its own view before subscribing, so its frames have a renderer
        // and the first-frame event for bob can fire.
        for (RongRTCAVInputStream stream : remoteBob.getRemoteAVStreams()) {
            stream.setRongRTCVideoView(RongRTCEngine.getInstance().createVideoView(app));
        }
        step("subscribe bob", result(cb -> remoteBob.subscribeAvStream(remoteBob.getRemoteAVStreams(), cb)));
        // Both the track arrival and the first drawn frame must be recorded before moving on.
        await(() -> events.contains("track added bob/RongCloudRTC") && events.contains("first frame bob/RongCloudRTC"));
        // Only the first stream's state is printed, followed by every event recorded so far.
        step("bob's streams", remoteBob.getRemoteAVStreams().get(0).getAVInputStreamState() + ", events " + events);

        RongRTCCapture.getInstance().muteLocalVideo(true);
        step("mute camera", "local video state " + RongRTCCapture.getInstance().getResourceState());

        AtomicReference<Object> attributes = new AtomicReference<>();
        // The read of "color" starts inside the write's onSuccess, so it runs only after the write
        // is acknowledged. attributes ends up holding the map read back, or the error code from
        // whichever of the two calls failed; NoticeMessage is the message sent with the change.
        room.setRoomAttributeValue("blue", "color", new NoticeMessage(), new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                room.getRoomAttributes(Collections.singletonList("color"), new RongRTCDataResultCallBack<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> data) {
                        attributes.set(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode code) {
                        attributes.set(code);
                    }
                });
            }

            @Override
            public void onFailed(RTCErrorCode code) {
                attributes.set(code);
            }
        });
        await(() -> attributes.get() != null);
        step("room attribute", attributes.get());

        // result completes before the rest of the string is built, so isInRoom is read after the
        // quit has answered.
        step("quit", result(cb -> RongRTCEngine.getInstance().quitRoom(ROOM, cb)) + ", in room: "
                + CenterManager.getInstance().isInRoom());
        server.stop();
    }

    /** bob posts an offer naming his stream to /exchange and announces the list he gets back. */
    private static JSONArray publishAsBob(MediaServer server, IMLibRTCClient bob) throws Exception {
        // An SDP offer with an opus audio section and a VP8 video section, each carrying an a=msid
        // line that names the stream bob_RongCloudRTC and its own track; every line ends in CRLF
        // as SDP requires.
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=msid:bob_RongCloudRTC bob_audio\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=msid:bob_RongCloudRTC bob_video\r\n";
        // The body wraps the offer as an object with type "offer" and the SDP, adds an empty
        // subscribeList because bob subscribes to nothing, and adds bob's token.
        JSONObject offer = new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", sdp))
                .put("subscribeList", new JSONArray()).put("token", "bob-token");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/exchange").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The room is named in the RoomId header, not in the body.
        connection.setRequestProperty("RoomId", ROOM);
        // Closing the output stream completes the body before the response is read; getInputStream
        // throws an IOException if the server answers with an error status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(offer.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONArray publishList;
        try (InputStream in = connection.getInputStream()) {
            // The whole response is read and its publishList array taken; if the key is absent,
            // getJSONArray throws a JSONException out of the test.
            publishList = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("publishList");
        }
        // Each publishList entry becomes a MediaResourceInfo, and the list is encoded as a
        // PublishResourceMessage, so the announcement carries the same resources the server
        // returned.
        List<MediaResourceInfo> infos = new ArrayList<>();
        for (int i = 0; i < publishList.length(); i++) {
            infos.add(new MediaResourceInfo(publishList.getJSONObject(i)));
        }
        String content = new String(new PublishResourceMessage(infos).encode(), StandardCharsets.UTF_8);
        // Stores the raw publish list under the key "uris" and sends the encoded message with the
        // PublishResource tag to the room; success is silent and only an error is printed.
        bob.rtcPutInnerDatum(ROOM, 2, "uris", publishList.toString(), "RCRTC:PublishResource", content,
                new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        step("bob's announcement", errorCode);
                    }
                });
        return publishList;
    }

    /**
     * Builds a CameraInfo with just the given facing and registers it under id.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Each step is printed as "[example] name: outcome", with outcome turned into text by string
     * concatenation.
     */
    private static void step(String name, Object outcome) {
        System.out.println("[example] " + name + ": " + outcome);
    }

    /**
     * Lets result start any library call that answers through a RongRTCResultUICallBack.
     */
    private interface Call {
        void start(RongRTCResultUICallBack callback);
    }

    /** Starts a call and runs the main looper until it answers. */
    private static String result(Call call) {
        // Set to "success" or "failed <code>" by the callback; the wait ends once either has run.
        AtomicReference<String> outcome = new AtomicReference<>();
        call.start(new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                outcome.set("success");
            }

            @Override
            public void onUiFailed(RTCErrorCode code) {
                outcome.set("failed " + code);
            }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /**
     * Checks the condition before each idle, so a condition that is already true returns at once.
     * Otherwise each round idles the main looper and sleeps 10 ms, and after 20000 ms it gives up
     * with an AssertionError; an interrupt during the sleep is rethrown as a RuntimeException.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the library did not answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The push message an app sends with an attribute change. */
    @MessageTag(value = "Example:Notice", flag = 0)
    public static class NoticeMessage extends MessageContent {
        /**
         * Always returns the bytes of "{}": the message has no fields, and writeToParcel writes
         * nothing to match.
         */
        @Override
        public byte[] encode() {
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

    /**
     * An inner, non-static class so each callback can append to the outer events list; every entry
     * is a fixed prefix plus the user id, and for track and frame events also "/" and the tag, the
     * exact form the await conditions look for.
     */
    private class Events implements RongRTCEventsListener {
        @Override
        public void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> streams) {
            events.add("published " + remoteUser.getUserId());
        }

        @Override
        public void onRemoteUserModifyResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> streams) {
            events.add("modified " + remoteUser.getUserId());
        }

        @Override
        public void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> streams) {
            events.add("unpublished " + remoteUser.getUserId());
        }

        @Override
        public void onUserJoined(RongRTCRemoteUser remoteUser) {
            events.add("joined " + remoteUser.getUserId());
        }

        @Override
        public void onUserLeft(RongRTCRemoteUser remoteUser) {
            events.add("left " + remoteUser.getUserId());
        }

        @Override
        public void onUserOffline(RongRTCRemoteUser remoteUser) {
            events.add("offline " + remoteUser.getUserId());
        }

        @Override
        public void onTrackAdd(String userId, String tag) {
            events.add("track added " + userId + "/" + tag);
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            events.add("first frame " + userId + "/" + tag);
        }

        @Override
        public void onExceptionalquit() {
            events.add("exceptional quit");
        }
    }
}
