/*
 * Checks attribute calls on the rtc room and local user: values set through the API are read back
 * through it and also straight from IMLibRTCClient's outer data, room values under type 1 and user
 * values under type 2. Answer records either a plain or a data result in volatile fields, and
 * assertOk waits for it and requires that no error code was set. Reads always ask for k1 and k2,
 * so keys that were stored but not asked for stay out of every result.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.user.RongRTCLocalUser;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AttributesTest extends RtcTestBase {

    /**
     * k3 is never asked for, so after setting k1 and k3 every read returns only k1.
     */
    private static final List<String> ASKED = Arrays.asList("k1", "k2");

    /** Room attributes are kept as the room's outer data (type 1). */
    @Test
    public void roomAttributes() {
        RongRTCRoom room = join("room");
        Answer<Void> put = new Answer<>();
        room.setRoomAttributeValue("v1", "k1", new Note(), put);
        put.assertOk();
        // A fresh Answer is needed because done stays true once set; reusing the old one would let
        // assertOk pass without waiting.
        room.setRoomAttributeValue("v3", "k3", new Note(), put = new Answer<>());
        put.assertOk();
        // Reading type 1 under the room id shows where room attributes are kept.
        assertEquals(Collections.singletonMap("k1", "v1"), stored("room", 1));
        Answer<Map<String, String>> got = new Answer<>();
        room.getRoomAttributes(ASKED, got);
        assertEquals(Collections.singletonMap("k1", "v1"), got.assertOk());

        // A UI-thread result callback serves as the plain result callback.
        Result deleted = new Result();
        room.deleteRoomAttributes(ASKED, new Note(), deleted);
        deleted.assertOk();
        // Again a fresh Answer, for the same reason as with put.
        room.getRoomAttributes(ASKED, got = new Answer<>());
        assertEquals(Collections.emptyMap(), got.assertOk());
    }

    /** The local user's attributes are its own outer data (type 2), apart from the room's. */
    @Test
    public void userAttributes() {
        RongRTCRoom room = join("user");
        RongRTCLocalUser user = room.getLocalUser();
        Answer<Void> put = new Answer<>();
        // Unlike the ios wrapper, this call takes the key first: ("k1", "v1") stores k1=v1.
        user.setAttributeValue("k1", "v1", new Note(), put);
        put.assertOk();
        assertEquals(Collections.singletonMap("k1", "v1"), stored("user", 2));
        Answer<Map<String, String>> got = new Answer<>();
        user.getAttributes(ASKED, got);
        assertEquals(Collections.singletonMap("k1", "v1"), got.assertOk());
        // An empty room result shows that user attributes do not leak into the room's data.
        room.getRoomAttributes(ASKED, got = new Answer<>());
        assertEquals(Collections.emptyMap(), got.assertOk());

        Answer<Void> deleted = new Answer<>();
        user.deleteAttributes(ASKED, new Note(), deleted);
        deleted.assertOk();
        user.getAttributes(ASKED, got = new Answer<>());
        assertEquals(Collections.emptyMap(), got.assertOk());
    }

    /** Any IM error becomes RongRTCCodeIMError: here every call on a room left before. */
    @Test
    public void imErrors() {
        RongRTCRoom room = join("left");
        RongRTCLocalUser user = room.getLocalUser();
        // After leaving, each of the six calls is expected to fail with the IM error code.
        leaveRoom();
        Answer<Map<String, String>> a1 = new Answer<>(), a2 = new Answer<>(), a3 = new Answer<>();
        Answer<Map<String, String>> a4 = new Answer<>(), a5 = new Answer<>(), a6 = new Answer<>();
        room.setRoomAttributeValue("v", "k", new Note(), a1);
        room.getRoomAttributes(ASKED, a2);
        room.deleteRoomAttributes(ASKED, new Note(), a3);
        user.setAttributeValue("k", "v", new Note(), a4);
        user.getAttributes(ASKED, a5);
        user.deleteAttributes(ASKED, new Note(), a6);
        // Each answer is awaited in turn, so the order in which they finish does not matter.
        for (Answer<Map<String, String>> answer : Arrays.asList(a1, a2, a3, a4, a5, a6)) {
            await(() -> answer.done);
            assertEquals(RTCErrorCode.RongRTCCodeIMError, answer.code);
        }
    }

    /** What the IM stand-in keeps for alice under the asked keys. */
    private static Map<String, String> stored(String roomId, int type) {
        final Answer<Map<String, String>> answer = new Answer<>();
        // Bypasses the rtc API and asks the IM client for the raw outer data of this room and
        // type.
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, type, ASKED.toArray(new String[0]),
                new IRongCallback.IRtcIODataCallback() {
                    @Override
                    public void onSuccess(Map<String, String> data, int completeValue) {
                        answer.onSuccess(data);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // Any IM error is recorded as a code, so assertOk fails for it.
                        answer.onFailed(RTCErrorCode.RongRTCCodeIMError);
                    }
                });
        return answer.assertOk();
    }

    /**
     * Implementing both callback interfaces lets one type serve calls with and without data; the
     * data-less onSuccess leaves data null.
     */
    static class Answer<T> implements RongRTCResultCallBack, RongRTCDataResultCallBack<T> {
        volatile boolean done;
        volatile RTCErrorCode code;
        volatile T data;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailed(RTCErrorCode code) {
            this.code = code;
            done = true;
        }

        /**
         * Returns null for data-less calls; a non-null code fails the assertion that follows.
         */
        T assertOk() {
            await(() -> done);
            assertEquals(null, code);
            return data;
        }
    }
}
