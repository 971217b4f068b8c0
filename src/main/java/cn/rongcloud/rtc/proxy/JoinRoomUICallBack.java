/*
 * Adapter that takes join results on the calling thread and reposts them through CenterManager's
 * UI handler. Subclasses implement onUiSuccess and onUiFailed, which run there.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

public abstract class JoinRoomUICallBack implements JoinRoomCallBack{

    @Override
    public void onSuccess(final RongRTCRoom rtcRoom) {
        // The arguments are final so the posted Runnable can capture them. The caller returns
        // before the subclass hook runs.
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess(rtcRoom);
            }
        });
    }

    @Override
    public void onFailed(final RTCErrorCode code) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(code);
            }
        });
    }
    protected abstract void onUiSuccess(RongRTCRoom rtcRoom);
    protected abstract void onUiFailed(RTCErrorCode code);
}
