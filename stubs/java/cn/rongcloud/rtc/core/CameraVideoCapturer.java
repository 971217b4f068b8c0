/* Stands in for the media engine: a camera capturer that can switch devices and copy its frames. */
package cn.rongcloud.rtc.core;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Camera events; the stand-in's camera reports none.
     */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void setManualCaptureDataObserver(OnManualCaptureDataObserver onManualCaptureDataObserver);
}
