/* Stands in for the media engine: receives a copy of each captured frame (feeds the tiny stream). */
package cn.rongcloud.rtc.core;

public interface OnManualCaptureDataObserver {
    void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);

    void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                int rotation, long timestamp);
}
