/*
 * Forwards the result of setting a remote session description to a listener. Only the set
 * callbacks act: success carries no description, and failure passes the error text through
 * unchanged.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;

public class RongRTCRemoteSdpObserver implements SdpObserver {

    private RongRTCConfig config;
    private RongRTCConnection rongRTCConnection;
    private SdpSetRemoteListener listener;
    private SessionDescription sessionDescription;

    public RongRTCRemoteSdpObserver(RongRTCConfig config, RongRTCConnection rongRTCConnection, SdpSetRemoteListener listener) {
        this.listener = listener;
        this.config = config;
        this.rongRTCConnection = rongRTCConnection;
    }

    /**
     * Nothing is created through this observer's path, so the create callbacks do nothing.
     */
    @Override
    public void onCreateSuccess(SessionDescription sdp) {

    }

    @Override
    public void onSetSuccess() {
        // With a null listener, both outcomes are silently dropped.
        if (listener != null) {
            listener.onRemoteSdpSetSuccess();
        }

    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetFailure(String error) {
        if (listener != null) {
            listener.onRemoteSetError(error);
        }
    }

    public interface SdpSetRemoteListener {
        void onRemoteSdpSetSuccess();

        void onRemoteSetError(String errorMessage);
    }
}
