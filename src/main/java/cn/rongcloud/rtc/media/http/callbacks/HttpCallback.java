/*
 * Generic result callback: onSuccess gets the entity, onFail an error code.
 */
package cn.rongcloud.rtc.media.http.callbacks;

import cn.rongcloud.rtc.media.http.RTCErrorCode;

public interface HttpCallback<T> {

    void onSuccess(T entity);

    void onFail(RTCErrorCode rtcErrorCode);
}
