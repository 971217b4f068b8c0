/*
 * Stands in for the media engine: a video source. It observes its capturer and passes each frame,
 * at the size adaptOutputFormat asked for (the captured size until then), to its tracks; after
 * dispose it passes none.
 */
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource implements VideoCapturer.CapturerObserver {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int outputWidth;
    private volatile int outputHeight;
    private volatile boolean disposed;

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
    }

    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        passOn(width, height, rotation, 0);
    }

    @Override
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                       int rotation, long timestamp) {
        passOn(width, height, rotation, oesTextureId);
    }

    private void passOn(int width, int height, int rotation, int textureId) {
        if (disposed) {
            return;
        }
        int frameWidth = outputWidth > 0 ? outputWidth : width;
        int frameHeight = outputHeight > 0 ? outputHeight : height;
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(frameWidth, frameHeight, rotation, textureId);
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
