package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.media.http.RTCErrorCode;

/**
 * quit内部回调
 */
public interface QuitCallback {
    /**
     * 成功
     */
    void onSuccess();

    /**
     * 失败
     *
     * @param code 错误码
     */
    void onFailed(RTCErrorCode code);
}
