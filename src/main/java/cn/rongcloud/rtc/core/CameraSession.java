/*
 * Defines a camera session that can only be stopped, a callback reporting whether creating one
 * succeeded or failed with an error string, and an Events listener for lifecycle changes and
 * captured frames, delivered either as a byte array or as an OES texture with its transform
 * matrix.
 */
package cn.rongcloud.rtc.core;

public interface CameraSession {
    void stop();

    public interface CreateSessionCallback {
        void onDone(CameraSession cameraSession);

        void onFailure(String error);
    }

    public interface Events {
        void onCameraOpening();

        void onCameraError(CameraSession cameraSession, String error);

        void onCameraDisconnected(CameraSession cameraSession);

        void onCameraClosed(CameraSession cameraSession);

        void onByteBufferFrameCaptured(CameraSession cameraSession, byte[] data, int width, int height,
                                              int rotation, long timestamp);

        void onTextureFrameCaptured(CameraSession session, int width, int height, int oesTextureId,
                                           float[] transformMatrix, int rotation, long timestamp);
    }
}
