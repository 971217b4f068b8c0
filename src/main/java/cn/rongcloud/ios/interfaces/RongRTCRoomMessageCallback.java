package cn.rongcloud.ios.interfaces;

import cn.rongcloud.ios.RongRTCAVInputStream;
import cn.rongcloud.ios.RongRTCRemoteUser;
import cn.rongcloud.ios.RongRTCRoom;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * 房间回调协议
 */
public interface RongRTCRoomMessageCallback {

    /**
     * 远端用户加入房间
     *
     * @param user 远端用户信息
     */
    void didJoinUser(RongRTCRemoteUser user);

    /**
     * 远端用户离开房间
     *
     * @param user 远端用户信息
     */
    void didLeaveUser(RongRTCRemoteUser user);

    /**
     * 远端发布者流关键帧回调。
     * 可以用这个方法的回调来判断当前远端有没有视频流，进行一些 UI 逻辑处理。
     *
     * @param stream 关键帧回调的流。
     */
    void didReportFirstKeyframe(RongRTCAVInputStream stream);

    //音视频流发布后回调
    void didPublishStreams(List<RongRTCAVInputStream> streams);

    //流取消发布后回调
    void didUnpublishStreams(List<RongRTCAVInputStream> streams);

    //收到消息回调
    void didReceiveMessage(Message message);

    //流静音状态发生变化回调
    void audioStreamDidMute(RongRTCAVInputStream avInputStream, boolean mute);

    //视频流状态发生变化回调
    void videoStreamDidEnable(RongRTCAVInputStream avInputStream, boolean enable);

    //离开房间回调
    void didLeaveRoom(RongRTCRoom room);

}
