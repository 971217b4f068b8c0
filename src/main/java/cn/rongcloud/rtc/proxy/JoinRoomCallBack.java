/*
 * Result of a room join: the built room, or an error code.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

public interface JoinRoomCallBack {
    void onSuccess(RongRTCRoom rtcRoom);
    void onFailed(RTCErrorCode code);
}
