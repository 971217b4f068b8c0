package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * 交换SDP回调
 */
public interface ExchangeSDPCallback {
    /**
     * SDP交换成功回调
     *
     * @param sessionDescription 对方SDP内容
     * @param mediaInfo  媒体资源
     */
    void onSuccess(SessionDescription sessionDescription, List<MediaResourceInfo> mediaInfo);

    /**
     * SDP交换失败回调
     *
     * @param code 失败错误码
     */
    void onFailed(RTCErrorCode code);
}
