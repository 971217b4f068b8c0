/*
 * Drives the ios-style API (engine, room, local and remote users, capturer) through each call an
 * app would make, and checks every asynchronous answer through a Calls recorder. Calls implements
 * every ios callback interface and appends one string per callback. next() consumes those strings
 * strictly in order, while awaitCall() only waits for a string to appear anywhere, so room events
 * that arrive interleaved with other events can still be matched. Peer objects join, publish, send
 * and leave as other room members, which produces the room-message events. Expected stream strings
 * come from describe(), which joins user id, tag, type and stream id with slashes.
 */
package cn.rongcloud.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import cn.rongcloud.ios.interfaces.RongRTCAttributeOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCJoinRoomCallback;
import cn.rongcloud.ios.interfaces.RongRTCOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCRoomMessageCallback;
import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RtcTestBase;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The ios classes, called as an app calls them.
 */
public class IosApiTest extends RtcTestBase {

    /**
     * Tag and type parts of the string describe() builds, with their slashes, so "bob" + AUDIO +
     * "bob_RongCloudRTC" reads "bob/RongCloudRTC/RTCMediaTypeAudio/bob_RongCloudRTC".
     */
    private static final String AUDIO = "/RongCloudRTC/RTCMediaTypeAudio/";
    private static final String VIDEO = "/RongCloudRTC/RTCMediaTypeVideo/";

    /** setMediaServerUrl reaches the rtc engine; join, repeated join, leave. */
    @Test
    public void engineJoinsAndLeaves() {
        // The join further down can only succeed if the ios setMediaServerUrl really overrides
        // this unreachable address.
        cn.rongcloud.rtc.RongRTCEngine.getInstance().setMediaServerUrl("http://127.0.0.1:1"); // a dead address the ios call replaces
        RongMediaSignalClient.getInstance().release(); // the media client reads its server again
        assertTrue(RongRTCEngine.sharedEngine().setMediaServerUrl(server.getUrl()));
        Calls calls = new Calls();
        RongRTCEngine.sharedEngine().joinRoom("r26", calls);
        assertEquals("join:r26:null", calls.next());
        // The room from the first join is kept here; didJoinRoom never overwrites calls.room with
        // a null room, so it survives the repeated join answered just below.
        RongRTCRoom room = calls.room;
        // Joining a room already joined is answered with a null room and a null code, not with a
        // second room.
        RongRTCEngine.sharedEngine().joinRoom("r26", calls);
        assertEquals("join:null:null", calls.next());
        // Publishing still works on the first room after the repeated join.
        room.getLocalUser().publishDefaultAVStream(calls);
        assertEquals("true:null", calls.next());
        RongRTCEngine.sharedEngine().leaveRoom("r26", calls);
        assertEquals("leave:true:null", calls.next());
        assertFalse(CenterManager.getInstance().isInRoom());
    }

    /** The room's users and streams, the room message callback, room attributes. */
    @Test
    public void roomShowsMembersAndReportsTheirChanges() throws Exception {
        // Bob joins and publishes before the local user enters, so the room's remote user list
        // already holds him with both streams; bobList is kept for the ModifyResource message
        // later.
        Peer bob = new Peer("bob");
        bob.join("r27");
        JSONArray bobList = bob.publish("r27");
        RongRTCRoom room = enter("r27");
        assertEquals("r27", room.getRoomId());
        assertEquals(ME, room.getLocalUser().getUserId());
        assertEquals(1, room.getRemoteUsers().size());
        RongRTCRemoteUser remoteBob = room.getRemoteUsers().get(0);
        assertEquals("bob", remoteBob.getUserId());
        String bobStreams = "[bob" + AUDIO + "bob_RongCloudRTC, bob" + VIDEO + "bob_RongCloudRTC]";
        assertEquals(bobStreams, describe(remoteBob.getRemoteAVStreams()));

        // From here on, events are matched with awaitCall and not next, because the order among
        // room events is not fixed.
        Calls events = new Calls();
        assertTrue(room.setRoomMessageCallback(events));
        Peer carol = new Peer("carol");
        carol.join("r27");
        events.awaitCall("joinUser:carol");
        JSONArray carolList = carol.publish("r27");
        String carolStreams = "[carol" + AUDIO + "carol_RongCloudRTC, carol" + VIDEO + "carol_RongCloudRTC]";
        events.awaitCall("publish:" + carolStreams);
        // Carol's unpublish is sent as a room message whose content is the UTF-8 JSON of an
        // UnPublishResourceMessage built from her published list, with every entry given "state"
        // 1.
        carol.send("r27", "uris", "[]", "RCRTC:UnpublishResource", content(new UnPublishResourceMessage(infos(carolList, 1))));
        events.awaitCall("unpublish:" + carolStreams);
        carol.leave("r27");
        events.awaitCall("leaveUser:carol");

        // Index 1 is bob's video stream, following the stream order asserted above; it gets a view
        // before the subscribe that is expected to report its first keyframe.
        RongRTCAVInputStream bobVideo = remoteBob.getRemoteAVStreams().get(1);
        bobVideo.setVideoRender(new RecordingView(app));
        Calls ops = new Calls();
        // All of bob's streams go in the normal list and the tiny list is empty.
        remoteBob.subscribeAVStream(remoteBob.getRemoteAVStreams(), new ArrayList<>(), ops);
        assertEquals("true:null", ops.next());
        events.awaitCall("keyframe:bob" + VIDEO + "bob_RongCloudRTC");
        // Every resource is sent with "state" 0; the test expects this to report bob's audio muted
        // and his video disabled.
        bob.send("r27", "uris", "[]", "RCRTC:ModifyResource", content(new ModifyResourceMessage(infos(bobList, 0))));
        events.awaitCall("mute:bob" + AUDIO + "bob_RongCloudRTC:true");
        events.awaitCall("enable:bob" + VIDEO + "bob_RongCloudRTC:false");

        // The ios call takes the value first and then the key, so ("blue", "color") reads back as
        // {color=blue}.
        room.setRoomAttributeValue("blue", "color", new Note(), ops);
        assertEquals("true:null", ops.next());
        room.getRoomAttributes(Collections.singletonList("color"), ops);
        // Attribute answers carry the Dictionary's toString, so an empty result prints as "{}".
        assertEquals("true:null:{color=blue}", ops.next());
        room.deleteRoomAttributes(Collections.singletonList("color"), new Note(), ops);
        assertEquals("true:null", ops.next());
        room.getRoomAttributes(Collections.singletonList("color"), ops);
        assertEquals("true:null:{}", ops.next());
    }

    /** The local user publishes and unpublishes default and custom streams; user attributes. */
    @Test
    public void localUserPublishesAndKeepsAttributes() {
        RongRTCLocalUser me = enter("r28").getLocalUser();
        Calls ops = new Calls();
        me.publishDefaultAVStream(ops);
        assertEquals("true:null", ops.next());
        me.unpublishDefaultAVStream(ops);
        assertEquals("true:null", ops.next());
        // A custom stream with tag "custom"; its media url must begin with the room id and the
        // local user's "_RongCloudRTC" path.
        RongRTCAVOutputStream custom = new RongRTCAVOutputStream().initWithParameters(new RongRTCStreamParams(), "custom");
        me.publishAVStream(custom, null, ops);
        assertEquals("true:null", ops.next());
        assertTrue(custom.rtcStream.getMediaUrl().startsWith("r28/" + ME + "_RongCloudRTC/"));
        me.unpublishAVStream(custom, null, ops);
        assertEquals("true:null", ops.next());

        // Value first again: ("v", "k") is stored under key "k".
        me.setAttributeValue("v", "k", new Note(), ops);
        assertEquals("true:null", ops.next());
        me.getAttributes(Collections.singletonList("k"), ops);
        assertEquals("true:null:{k=v}", ops.next());
        me.deleteAttributes(Collections.singletonList("k"), new Note(), ops);
        assertEquals("true:null", ops.next());
        me.getAttributes(Collections.singletonList("k"), ops);
        assertEquals("true:null:{}", ops.next());
    }

    /** A remote user's streams, subscribed as a normal and a tiny list, then unsubscribed. */
    @Test
    public void remoteUserSubscribesNormalAndTinyStreams() throws Exception {
        // Bob publishes first so that his two streams are listed as soon as the room is entered.
        Peer bob = new Peer("bob");
        bob.join("r29");
        bob.publish("r29");
        RongRTCRemoteUser remoteBob = enter("r29").getRemoteUsers().get(0);
        List<RongRTCAVInputStream> streams = remoteBob.getRemoteAVStreams();
        assertEquals("[bob" + AUDIO + "bob_RongCloudRTC, bob" + VIDEO + "bob_RongCloudRTC]", describe(streams));
        Calls ops = new Calls();
        // Audio (index 0) goes in the normal list and video (index 1) in the tiny list; the loop
        // expects simulcast 1 for audio and 2 for video, i.e. i + 1.
        remoteBob.subscribeAVStream(streams.subList(0, 1), streams.subList(1, 2), ops);
        assertEquals("true:null", ops.next());
        for (int i = 0; i < 2; i++) {
            cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream rtcStream = streams.get(i).rtcStream;
            assertEquals("SUBSCRIBED:" + (i + 1), rtcStream.getAVInputStreamState() + ":" + rtcStream.getSimulcast());
        }
        // Unsubscribing both streams returns each one to the INIT state.
        remoteBob.unsubscribeAVStream(streams, ops);
        assertEquals("true:null", ops.next());
        for (RongRTCAVInputStream stream : streams) {
            assertEquals("INIT", stream.rtcStream.getAVInputStreamState().toString());
        }
    }

    /** The capturer's camera, microphone and speaker controls; stream views. */
    @Test
    public void capturerDrivesCameraMicrophoneAndSpeaker() throws Exception {
        Peer bob = new Peer("bob");
        bob.join("r30");
        bob.publish("r30");
        RongRTCRoom room = enter("r30");
        RongRTCAVCapturer capturer = RongRTCAVCapturer.sharedInstance();
        // The view counts rendered frames and records each mirror flag it is given.
        RecordingView local = new RecordingView(app);
        capturer.setVideoRender(local);
        capturer.startCapture();
        // More than two frames show that capture is really running before the camera is switched.
        await(() -> local.frames.get() > 2);
        capturer.switchCamera();
        capturer.switchCamera();
        // The initial camera plus two switches give three mirror entries, alternating true, false,
        // true.
        await(() -> local.mirrors.size() == 3);
        assertEquals(Arrays.asList(true, false, true), local.mirrors);
        capturer.stopCapture();
        // With capture stopped, the frame count must stay the same over a 300 ms pause.
        int frames = local.frames.get();
        Thread.sleep(300);
        assertEquals(frames, local.frames.get());

        // The capturer's disable switches are checked through the mute flags of the shared
        // RongRTCCapture.
        RongRTCCapture capture = RongRTCCapture.getInstance();
        capturer.setCameraDisable(true);
        capturer.setMicrophoneDisable(true);
        assertTrue(capture.isMuteVideo() && capture.isMuteAudio());
        capturer.setCameraDisable(false);
        capturer.setMicrophoneDisable(false);
        assertFalse(capture.isMuteVideo() || capture.isMuteAudio());
        // The speaker switch is checked through the system AudioManager.
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        capturer.useSpeaker(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        capturer.useSpeaker(false);
        assertFalse(audioManager.isSpeakerphoneOn());

        // A view set on the ios stream must become the very same view object on the underlying rtc
        // stream.
        RongRTCAVInputStream bobVideo = room.getRemoteUsers().get(0).getRemoteAVStreams().get(1);
        RecordingView remote = new RecordingView(app);
        bobVideo.setVideoRender(remote);
        assertSame(remote, bobVideo.rtcStream.getRongRTCVideoView());
    }

    /**
     * Joins, asserts an answer with this room id and a null code, and returns the room that Calls
     * stored.
     */
    private RongRTCRoom enter(String roomId) {
        Calls calls = new Calls();
        RongRTCEngine.sharedEngine().joinRoom(roomId, calls);
        assertEquals("join:" + roomId + ":null", calls.next());
        return calls.room;
    }

    /**
     * List.toString gives the "[a, b]" form used in the expected strings.
     */
    private static String describe(List<RongRTCAVInputStream> streams) {
        List<String> described = new ArrayList<>();
        for (RongRTCAVInputStream stream : streams) {
            described.add(describe(stream));
        }
        return described.toString();
    }

    private static String describe(RongRTCAVInputStream stream) {
        return stream.getUserId() + "/" + stream.getTag() + "/" + stream.getStreamType() + "/" + stream.getStreamId();
    }

    /** A Peer's published list as resources in the given state. */
    private static List<MediaResourceInfo> infos(JSONArray list, int state) throws Exception {
        List<MediaResourceInfo> infos = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // JSONObject.put changes the object held in the JSONArray and returns it, so the
            // caller's published list keeps the new "state" as well.
            infos.add(new MediaResourceInfo(list.getJSONObject(i).put("state", state)));
        }
        return infos;
    }

    /**
     * Encodes the message and turns its bytes back into text, as the content argument for
     * Peer.send.
     */
    private static String content(MessageContent message) {
        return new String(message.encode(), StandardCharsets.UTF_8);
    }

    /** Every ios callback, one entry a call. */
    static class Calls implements RongRTCJoinRoomCallback, RongRTCOperationCallback,
            RongRTCAttributeOperationCallback, RongRTCRoomMessageCallback {
        /**
         * Callbacks add to this list and set room while the test thread reads them, hence the
         * copy-on-write list and the volatile field.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile RongRTCRoom room;
        /**
         * Index of the next answer next() will return; awaitCall leaves it unchanged.
         */
        private int read;

        /** Waits for the next answer and returns it. */
        String next() {
            // Waits until an unread entry exists, then consumes it, so each next() returns exactly
            // one answer in arrival order.
            await(() -> calls.size() > read);
            return calls.get(read++);
        }

        void awaitCall(String call) {
            await(() -> calls.contains(call));
        }

        @Override
        public void didJoinRoom(RongRTCRoom room, RongRTCResponseCode code) {
            // A null room, as with the repeated join, keeps the room from an earlier successful
            // join.
            if (room != null) {
                this.room = room;
            }
            calls.add("join:" + (room == null ? null : room.getRoomId()) + ":" + code);
        }

        @Override
        public void didLeaveRoom(boolean success, RongRTCResponseCode code) {
            calls.add("leave:" + success + ":" + code);
        }

        @Override
        public void callback(boolean isSuccess, String errorMessage) {
            calls.add(isSuccess + ":" + errorMessage);
        }

        @Override
        public void callback(boolean isSuccess, String errorMessage, Dictionary<String, String> attributes) {
            calls.add(isSuccess + ":" + errorMessage + ":" + attributes);
        }

        @Override
        public void didJoinUser(RongRTCRemoteUser user) {
            calls.add("joinUser:" + user.getUserId());
        }

        @Override
        public void didLeaveUser(RongRTCRemoteUser user) {
            calls.add("leaveUser:" + user.getUserId());
        }

        @Override
        public void didReportFirstKeyframe(RongRTCAVInputStream stream) {
            calls.add("keyframe:" + describe(stream));
        }

        @Override
        public void didPublishStreams(List<RongRTCAVInputStream> streams) {
            calls.add("publish:" + describe(streams));
        }

        @Override
        public void didUnpublishStreams(List<RongRTCAVInputStream> streams) {
            calls.add("unpublish:" + describe(streams));
        }

        @Override
        public void didReceiveMessage(Message message) {
            calls.add("message");
        }

        @Override
        public void audioStreamDidMute(RongRTCAVInputStream avInputStream, boolean mute) {
            calls.add("mute:" + describe(avInputStream) + ":" + mute);
        }

        @Override
        public void videoStreamDidEnable(RongRTCAVInputStream avInputStream, boolean enable) {
            calls.add("enable:" + describe(avInputStream) + ":" + enable);
        }

        /**
         * The room-level leave overload is logged with "leaveRoom:" so it cannot be confused with
         * the engine's "leave:" answer.
         */
        @Override
        public void didLeaveRoom(RongRTCRoom room) {
            calls.add("leaveRoom:" + room.getRoomId());
        }
    }

}
