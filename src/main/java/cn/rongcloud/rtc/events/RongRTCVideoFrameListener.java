package cn.rongcloud.rtc.events;

public interface RongRTCVideoFrameListener {
    /**
     * Asked for each captured texture frame.
     *
     * @return the texture id to use for the frame
     */
    int processVideoFrame(int width, int height, int textureId);
}
