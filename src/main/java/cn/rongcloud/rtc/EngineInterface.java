package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.proxy.JoinRoomUICallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;

/**
 * Public room and view entry points; RongRTCEngine implements each by forwarding to CenterManager.
 */
public interface EngineInterface {

    /**
     * 加入房间
     *
     * @param roomId   加入的房间ID
     * @param callBack 监听回调 {@link  JoinRoomUICallBack}
     */
    void joinRoom(String roomId, final JoinRoomUICallBack callBack);

    /**
     * 退出房间
     *
     * @param roomId   房间ID
     * @param callBack 监听回调
     */
    void quitRoom(String roomId, final RongRTCResultUICallBack callBack);

    /**
     * 创建视频View
     *
     * @param context the context.
     * @return RongRTCVideoView
     */
    RongRTCVideoView createVideoView(Context context);

    /**
     * 设置调度服务地址。
     *
     * @param mediaServerUrl 调度服务地址
     */
    void setMediaServerUrl(String mediaServerUrl);
}
