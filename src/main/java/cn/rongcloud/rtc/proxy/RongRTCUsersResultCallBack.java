/*
 * Result-less success or failure callback, the same shape as RongRTCResultCallBack.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.media.http.RTCErrorCode;

public interface RongRTCUsersResultCallBack {
    void onSuccess();
    void onFailed(RTCErrorCode code);
}
