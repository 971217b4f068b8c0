/*
 * Receives the callbacks for local session-description work. When an offer or answer is created,
 * it rewrites the description's codec preferences from the configuration, keeps the result, and
 * asks the connection to apply it with itself as the observer. The set callbacks then report to
 * the listener, so a description is only handed over after onCreateSuccess has stored one.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;

public class RongRTCLocalSdpObserver implements SdpObserver {
    private RongRTCConfig config;
    private RongRTCConnection rongRTCConnection;
    private SdpLocalSetListener listener;
    /**
     * Holds null until onCreateSuccess runs; onSetSuccess passes whatever is here to the listener.
     */
    private SessionDescription sessionDescription;

    public RongRTCLocalSdpObserver(RongRTCConfig config, RongRTCConnection rongRTCConnection, SdpLocalSetListener listener) {
        this.listener = listener;
        this.config = config;
        this.rongRTCConnection = rongRTCConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        String sdpDescription = RongRTCConnectionClient.preferCodec(config, sdp.description,
                config.getConnectionCodecs(), false,
                true);
        sessionDescription = new SessionDescription(sdp.type, sdpDescription);
        if (rongRTCConnection != null) {
            // Passing this as observer routes the set result back to onSetSuccess or onSetFailure;
            // with no connection, the description is kept but the listener never hears back.
            rongRTCConnection.setLocalDescription(this, sessionDescription);
        }
    }

    @Override
    public void onSetSuccess() {
        if (listener != null) {
            listener.onLocalSdpSetSuccess(sessionDescription);
        }
    }

    /**
     * Creation failures are not forwarded, so the listener gets neither callback in that case.
     */
    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetFailure(String error) {
        if (listener != null) {
            listener.onLocalSetError(error);
        }
    }

    public interface SdpLocalSetListener {
        void onLocalSdpSetSuccess(SessionDescription sessionDescription);

        void onLocalSetError(String errorMessage);
    }
}
