package cn.rongcloud.ios.interfaces;

import cn.rongcloud.ios.RongRTCResponseCode;
import cn.rongcloud.ios.RongRTCRoom;

/**
 * One listener covers both join and leave; the leave result carries no room, only a success flag
 * and code.
 */
public interface RongRTCJoinRoomCallback {
    /**
     * 加入房间回调
     *
     * @param code {@link RongRTCResponseCode}
     * @param room 加入的房间
     */
    void didJoinRoom(RongRTCRoom room, RongRTCResponseCode code);

    /**
     * 离开房间回调
     *
     * @param code {@link RongRTCResponseCode}
     */
    void didLeaveRoom(boolean success, RongRTCResponseCode code);
}
