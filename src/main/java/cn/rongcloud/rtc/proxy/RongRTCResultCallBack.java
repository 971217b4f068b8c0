/*
 * Callback for a result-less operation: success, or an error code.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.media.http.RTCErrorCode;

public interface RongRTCResultCallBack{
    void onSuccess();
    void onFailed(RTCErrorCode code);
}
