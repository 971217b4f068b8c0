/*
 * Stands in for the media engine: the capturer of the tiny stream. As the camera's manual-capture
 * observer it gets each camera frame and passes it to its own CapturerObserver while started.
 */
package cn.rongcloud.rtc.core;

import android.content.Context;

public class ManualVideoCapture implements VideoCapturer, OnManualCaptureDataObserver {

    private volatile CapturerObserver capturerObserver;
    private volatile boolean isCaptureStarted = false;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        isCaptureStarted = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        isCaptureStarted = false;
        capturerObserver.onCapturerStopped();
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

    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        if (isCaptureStarted) {
            capturerObserver.onByteBufferFrameCaptured(data, width, height, rotation, timeStamp);
        }
    }

    @Override
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                       int rotation, long timestamp) {
        if (isCaptureStarted) {
            capturerObserver.onTextureFrameCaptured(width, height, oesTextureId, transformMatrix, rotation, timestamp);
        }
    }
}
