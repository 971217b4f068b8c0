// Stands in for the IM SDK's RTC data callbacks.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;

public interface IRongCallback {

    interface IRTCDataCallback {
        void onSuccess(List<RTCUser> data, int viewerCount);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    interface IRtcIODataCallback {
        void onSuccess(Map<String, String> data, int completeValue);

        void onError(RongIMClient.ErrorCode errorCode);
    }
}
