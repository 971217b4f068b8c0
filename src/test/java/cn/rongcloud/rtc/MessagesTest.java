/*
 * Checks that the resource messages and the user-state message keep their fields through JSON
 * encode and decode and through a Parcel, and that RTCErrorCode.valueOf maps numbers to codes. It
 * runs under Robolectric for Parcel and joins no room.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** The resource messages and the user-state message keep their fields through encode and decode, the tag included. */
    @Test
    public void messagesRoundTripThroughJson() {
        List<MediaResourceInfo> infos = infos();
        // Each message is built from the list and encoded, then a new message is decoded from
        // those bytes; all three kinds must pass the same checks.
        assertInfos(new PublishResourceMessage(new PublishResourceMessage(infos).encode()).getPublishResource(), "screen");
        assertInfos(new UnPublishResourceMessage(new UnPublishResourceMessage(infos).encode()).getUnPublishResource(), "screen");
        assertInfos(new ModifyResourceMessage(new ModifyResourceMessage(infos).encode()).getModifyResource(), "screen");

        // An entry whose state names no state is dropped.
        RoomUserStateMessage users = new RoomUserStateMessage(
                "{\"users\":[{\"userId\":\"bob\",\"state\":2},{\"userId\":\"carol\",\"state\":7}]}".getBytes(StandardCharsets.UTF_8));
        // After the two-user JSON is decoded and encoded again, only bob remains, with state 2
        // read back as OFFLINE.
        assertUsers(new RoomUserStateMessage(users.encode()));
    }

    /** The resources keep the same fields through a Parcel, the tag included. */
    @Test
    public void messagesRoundTripThroughParcel() {
        Parcel parcel = Parcel.obtain();
        new PublishResourceMessage(infos()).writeToParcel(parcel, 0);
        // The read position goes back to the start before createFromParcel, or reading would begin
        // after the written data.
        parcel.setDataPosition(0);
        assertInfos(PublishResourceMessage.CREATOR.createFromParcel(parcel).getPublishResource(), "screen");
    }

    /** valueOf(int) matches the value, the repeated room and the permission denial apart; unknown gives UNKNOWN_ERROR. */
    @Test
    public void errorCodeByValue() {
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, RTCErrorCode.valueOf(50001));
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, RTCErrorCode.valueOf(40005));
        // The denial code needs to map back from its own value, whatever that number is.
        assertEquals(RTCErrorCode.RongRTCCodeJoinPermissionDeny, RTCErrorCode.valueOf(RTCErrorCode.RongRTCCodeJoinPermissionDeny.getValue()));
        // A number that matches no code gives UNKNOWN_ERROR.
        assertEquals(RTCErrorCode.UNKNOWN_ERROR, RTCErrorCode.valueOf(12345));
    }

    /**
     * Two entries share tag "screen" and stream id bob_screen: a video with a simulcast value, set
     * DISABLED, and an audio with a null simulcast value, left at its default state.
     */
    private static List<MediaResourceInfo> infos() {
        MediaResourceInfo video = new MediaResourceInfo("screen", "bob_screen", MediaType.VIDEO.getValue(), "r/bob/video", "simulcast");
        video.setResourceState(ResourceState.DISABLED);
        MediaResourceInfo audio = new MediaResourceInfo("screen", "bob_screen", MediaType.AUDIO.getValue(), "r/bob/audio", null);
        return Arrays.asList(video, audio);
    }

    /**
     * The video must keep every field and read as supporting tiny; the audio, whose simulcast
     * value is null, reads as no tiny and has state NORMAL.
     */
    private static void assertInfos(List<MediaResourceInfo> infos, String tag) {
        assertEquals(2, infos.size());
        MediaResourceInfo video = infos.get(0);
        assertEquals(tag, video.getTag());
        assertEquals("bob_screen", video.getStreamId());
        assertEquals(MediaType.VIDEO, video.getType());
        assertEquals("r/bob/video", video.getUri());
        assertTrue(video.isSupportTiny());
        assertEquals(ResourceState.DISABLED, video.getResourceState());
        MediaResourceInfo audio = infos.get(1);
        assertEquals(MediaType.AUDIO, audio.getType());
        assertEquals("r/bob/audio", audio.getUri());
        assertFalse(audio.isSupportTiny());
        assertEquals(ResourceState.NORMAL, audio.getResourceState());
    }

    /**
     * Exactly one user must remain: bob, offline.
     */
    private static void assertUsers(RoomUserStateMessage message) {
        assertEquals(1, message.getUserStates().size());
        assertEquals("bob", message.getUserStates().get(0).getUserId());
        assertEquals(UserState.State.OFFLINE, message.getUserStates().get(0).getState());
    }
}
