/*
 * Lets outside code push video frames into a SenderVideoCapture, which passes them to the capture
 * observer only while capture is started. Frames sent before setSenderVideoCapture is called are
 * dropped; the size and frame rate given to the constructor are only stored.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.SenderVideoCapture;

public class RongRTCVideoSender {

    private int adaptedWidth;
    private int adaptedHeight;
    private int fps;

    public RongRTCVideoSender(int adaptedWidth, int adaptedHeight, int fps) {

        this.adaptedWidth = adaptedWidth;
        this.adaptedHeight = adaptedHeight;
        this.fps = fps;
    }

    SenderVideoCapture senderVideoCapture;

    public void setSenderVideoCapture(SenderVideoCapture senderVideoCapture) {
        this.senderVideoCapture = senderVideoCapture;
    }

    /**
     * Byte-buffer frames take no timestamp here because SenderVideoCapture stamps them on arrival;
     * texture frames keep the timestamp passed in.
     */
    public void sendByteBufferFrame(final byte[] data, final int width, final int height, int rotation) {
        if (senderVideoCapture != null) {
            senderVideoCapture.onByteBufferFrameCaptured(data, width, height, rotation);
        }
    }

    public void sendTextureFrame(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
        if (senderVideoCapture != null) {
            senderVideoCapture.onTextureFrameCaptured(width, height, oesTextureId, transformMatrix, rotation, timestamp);
        }
    }
}
