/*
 * Stands in for the media engine: the cameras of android.hardware.Camera, named "Camera <index>".
 * Its capturers make blank frames, so every size is offered the same way.
 */
package cn.rongcloud.rtc.core;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {

    private static final String NAME_PREFIX = "Camera ";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = NAME_PREFIX + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName.substring(NAME_PREFIX.length())), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        // The same three formats are returned for any deviceName; the library reads each camera's
        // sizes and rates from its parameters.
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        formats.add(new CameraEnumerationAndroid.CaptureFormat(320, 240, 30));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 30));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 30));
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(this, deviceName, captureToTexture);
    }
}
