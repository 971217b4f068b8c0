/*
 * Callback for an operation that yields typed data or an error code.
 */
package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.media.http.RTCErrorCode;

public interface RongRTCDataResultCallBack<T> {
    void onSuccess(T data);

    void onFailed(RTCErrorCode code);
}
