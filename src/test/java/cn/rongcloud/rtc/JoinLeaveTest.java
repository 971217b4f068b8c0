/*
 * Exercises joining and quitting against Peer members and the test media server. The room from
 * join lists the members already there and their streams. quitRoom clears the engine's room state
 * and the server's record of the publication. joinRoom's checks report their error codes in a
 * fixed order.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;

import io.rong.imlib.RongIMClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JoinLeaveTest extends RtcTestBase {

    /** The joined room holds the members already there and their published streams. */
    @Test
    public void joinSeesMembersAndTheirStreams() throws Exception {
        // Bob joins and publishes before the local join, and carol joins without publishing, so
        // the room shows two remote users, only one of them with streams.
        Peer bob = new Peer("bob");
        bob.join("join");
        JSONArray published = bob.publish("join");
        Peer carol = new Peer("carol");
        carol.join("join");

        RongRTCRoom room = join("join");

        assertEquals("join", room.getRoomId());
        assertEquals(ME, room.getLocalUser().getUserId());
        assertEquals(2, room.getRemoteUsers().size());
        assertTrue(room.getRemoteUser("carol").getRemoteAVStreams().isEmpty());
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < published.length(); i++) {
            expected.add(published.getJSONObject(i).getString("uri"));
        }
        Set<String> uris = new HashSet<>();
        for (RongRTCAVInputStream stream : room.getRemoteUser("bob").getRemoteAVStreams()) {
            uris.add(stream.getMediaUrl());
        }
        // Bob's publication has two distinct uris, which must equal the media urls of his remote
        // streams.
        assertEquals(2, expected.size());
        assertEquals(expected, uris);
        bob.leave("join");
        carol.leave("join");
    }

    /** quitRoom releases locally, leaves the media server and the IM room; "" succeeds at once. */
    @Test
    public void quitLeavesMediaServerAndImRoom() throws Exception {
        RongRTCRoom room = publishDefault("quit");
        // The uri is read before the quit, because getRongRTCRoom returns null afterwards.
        String videoUri = room.getLocalUser().getDefaultVideoStream().getMediaUrl();
        assertTrue(CenterManager.getInstance().isInRoom());

        Result quit = new Result();
        RongRTCEngine.getInstance().quitRoom("quit", quit);
        quit.assertOk();

        assertFalse(CenterManager.getInstance().isInRoom());
        assertNull(CenterManager.getInstance().getRongRTCRoom());
        Peer bob = new Peer("bob");
        // A member joining after the quit finds nobody in the room.
        assertTrue(bob.join("quit").isEmpty());
        // The media server forgot alice's publication: subscribing her uri forwards nothing.
        JSONObject offer = new JSONObject()
                .put("sdp", new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n"))
                .put("subscribeList", new JSONArray().put(new JSONObject().put("uri", videoUri).put("simulcast", 1)))
                .put("token", "bob-token");
        String answer = bob.post("/exchange", "quit", offer).getJSONObject("sdp").getString("sdp");
        assertFalse(answer, answer.contains("a=msid:"));
        bob.leave("quit");

        Result empty = new Result();
        RongRTCEngine.getInstance().quitRoom("", empty);
        idle();
        assertTrue(empty.done);
        assertNull(empty.code);
    }

    /** The join's checks, in their order: repeated room, IM user, permissions, then the IM join. */
    @Test
    public void joinChecksRunInOrder() {
        join("rules");
        // An empty IM user while already in a room still gives the repeated-room error, so the
        // room check comes first.
        RongIMClient.connect("", null);
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, joinFails("other"));
        RongIMClient.connect(ME, null);
        Result quit = new Result();
        RongRTCEngine.getInstance().quitRoom("rules", quit);
        quit.assertOk();

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        RongIMClient.connect("", null);
        // With an empty IM user and a denied camera, the IM error wins; once connected, the
        // permission error shows.
        assertEquals(RTCErrorCode.RongRTCCodeInitError, joinFails("rules"));
        RongIMClient.connect(ME, null);
        assertEquals(RTCErrorCode.RongRTCCodeJoinPermissionDeny, joinFails("rules"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // A denied microphone fails the join the same way a denied camera does.
        assertEquals(RTCErrorCode.RongRTCCodeJoinPermissionDeny, joinFails("rules"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The IM stand-in refuses an empty room id; the local state made for the join is released.
        assertEquals(RTCErrorCode.RongRTCCodeIMError, joinFails(""));
        // The local release after the failed join can finish after the callback, so the test waits
        // instead of checking at once.
        await(() -> CenterManager.getInstance().getLocalUser() == null);
        assertFalse(CenterManager.getInstance().isInRoom());
        assertNull(CenterManager.getInstance().getRongRTCRoom());
    }

    /**
     * Runs a join that is expected to fail, waits for its callback, checks that no room was
     * delivered and returns the error code.
     */
    private RTCErrorCode joinFails(String roomId) {
        JoinResult result = new JoinResult();
        RongRTCEngine.getInstance().joinRoom(roomId, result);
        result.await();
        assertNull(result.room);
        return result.code;
    }
}
