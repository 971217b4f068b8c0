package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import java.util.List;

/**
 * Rong RTC事件监听器
 */
public interface RongRTCEventsListener {

    /**
     * 远端用户发布资源回调
     *
     * @param remoteUser 远端用户
     * @param streams    资源
     */
    void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> streams);

    /**
     * 远端用户修改资源回调
     *
     * @param remoteUser 远端用户
     * @param streams    资源
     */
    void onRemoteUserModifyResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> streams);

    /**
     * 远端用户取消发布资源回调
     *
     * @param remoteUser 远端用户
     * @param streams    资源
     */
    void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> streams);

    /**
     * 远程用户加入
     *
     * @param remoteUser Rong RTC远程用户
     */
    void onUserJoined(RongRTCRemoteUser remoteUser);

    /**
     * 远程用户离开（主动调用）
     *
     * @param remoteUser Rong RTC远程用户
     */
    void onUserLeft(RongRTCRemoteUser remoteUser);

    /**
     * 远程用户掉线
     *
     * @param remoteUser Rong RTC远程用户
     */
    void onUserOffline(RongRTCRemoteUser remoteUser);

    /**
     * Rong RTC远程用户的StreamId添加了AudioTrack或者VideoTrack，用于绑定远程资源到View
     *
     * @param kind     AudioTrack或者VideoTrack
     * @param streamId 远程用户的Stream ID
     */
    void onTrackAdd(String kind, String streamId);

    /**
     * 视频第一帧绘制完成回调
     *
     * @param userId 用户ID
     * @param tag    流标签
     */
    void onFirstFrameDraw(String userId, String tag);

    /**
     * 异常退出
     */
    void onExceptionalquit();
}
