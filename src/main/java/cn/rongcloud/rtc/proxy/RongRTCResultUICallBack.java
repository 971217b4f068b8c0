/*
 * Same pattern as JoinRoomUICallBack, for result-less operations: both outcomes are reposted to
 * the UI handler, and subclasses implement onUiSuccess and onUiFailed.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.media.http.RTCErrorCode;

public abstract class RongRTCResultUICallBack implements  RongRTCResultCallBack{
    @Override
    public void onSuccess() {
        // The caller returns before onUiSuccess runs, which happens later on the handler's thread.
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess();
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

    public abstract void onUiSuccess();
    public abstract void onUiFailed(RTCErrorCode code);
}
