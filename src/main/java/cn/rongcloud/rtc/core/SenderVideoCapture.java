/*
 * A camera capturer with no camera behind it: frames pushed in from outside, such as through
 * RongRTCVideoSender, are forwarded to the CapturerObserver given in initialize and to an optional
 * manual observer. Calls must come in order initialize, startCapture, then frames, then
 * stopCapture; frames arriving before start or after stop are dropped without notice. Camera
 * switching, format changes and dispose do nothing.
 */
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class SenderVideoCapture implements CameraVideoCapturer {

    private final String TAG = "SenderVideoCapture";
    /**
     * Set only by initialize; startCapture and stopCapture dereference it, so calling either
     * before initialize throws a NullPointerException.
     */
    CapturerObserver capturerObserver;
    boolean isCaptureStarted = false;
    private final Object stateLock = new Object();
    /**
     * May stay null; both frame paths check it before forwarding a copy of each frame.
     */
    OnManualCaptureDataObserver onManualCaptureDataObserver;

    @Override
    public void setManualCaptureDataObserver(OnManualCaptureDataObserver onManualCaptureDataObserver) {
        this.onManualCaptureDataObserver = onManualCaptureDataObserver;
    }

    @Override
    public void switchCamera(CameraSwitchHandler cameraSwitchHandler) {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        // The surface texture helper and context are ignored; only the observer is kept.
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Reports success at once and ignores the requested width, height and framerate, since
        // frames come from outside rather than from a device.
        capturerObserver.onCapturerStarted(true);
        isCaptureStarted = true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturerObserver.onCapturerStopped();
        isCaptureStarted = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isScreencast() {
        return false;
    }


    public void onByteBufferFrameCaptured(final byte[] data, final int width, final int height, final int rotation) {
        if (isCaptureStarted) {
            // Byte-buffer frames are stamped here from the monotonic clock, not by the caller: for
            // example 12,345 ms since boot becomes 12,345,000,000 ns.
            final long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            capturerObserver.onByteBufferFrameCaptured(data, width, height, rotation, captureTimeNs);
            if (onManualCaptureDataObserver != null) {
                onManualCaptureDataObserver.onByteBufferFrameCaptured(data, width, height, rotation, captureTimeNs);
            }
        }
    }

    /**
     * Unlike the byte-buffer path, this uses the caller's timestamp as given and forwards under
     * stateLock.
     */
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                              int rotation, long timestamp) {
        if (isCaptureStarted) {
            synchronized(stateLock) {
                capturerObserver.onTextureFrameCaptured(width, height, oesTextureId, transformMatrix, rotation, timestamp);
                if (onManualCaptureDataObserver != null) {
                    onManualCaptureDataObserver.onTextureFrameCaptured(width, height, oesTextureId, transformMatrix, rotation, timestamp);
                }
            }
        }
    }

}
