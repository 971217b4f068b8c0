/*
 * Single engine entry point that implements EngineInterface by forwarding room, server-URL and
 * view-creation calls unchanged to CenterManager.getInstance().
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.proxy.JoinRoomUICallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;

public class RongRTCEngine implements EngineInterface {

    /**
     * Holder idiom: the instance is made when getInstance first touches this class. JVM class
     * initialization runs once and is thread-safe, so no locking is needed.
     */
    private static class SingleHolder {
        static RongRTCEngine instance = new RongRTCEngine();
    }

    public static RongRTCEngine getInstance() {
        return SingleHolder.instance;
    }

    @Override
    public void joinRoom(String roomId, final JoinRoomUICallBack joinRoomUICallBack) {
        CenterManager.getInstance().joinRoom(roomId, joinRoomUICallBack);
    }

    @Override
    public void quitRoom(String roomId, RongRTCResultUICallBack roomUICallBack) {
        CenterManager.getInstance().quitRoom(roomId, roomUICallBack);
    }

    @Override
    public void setMediaServerUrl(String url) {
        CenterManager.getInstance().setMediaServerUrl(url);
    }

    @Override
    public RongRTCVideoView createVideoView(Context context) {
        return CenterManager.getInstance().createVideoView(context);
    }
}
