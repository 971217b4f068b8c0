/*
 * Stands in for the media engine: a video track. A local track passes its source's frames to its
 * renderers while enabled; a remote track (made by RongRTCConnection) hands one blank frame to each
 * renderer added, on the connection's thread.
 */
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private static final int REMOTE_FRAME_WIDTH = 640;
    private static final int REMOTE_FRAME_HEIGHT = 480;

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private final RongRTCConnection remoteConnection;

    VideoTrack(long nativeTrack, RongRTCConnection remoteConnection) {
        super(nativeTrack);
        this.remoteConnection = remoteConnection;
    }

    public void addRenderer(final VideoRenderer renderer) {
        renderers.add(renderer);
        if (remoteConnection != null) {
            remoteConnection.post(new Runnable() {
                @Override
                public void run() {
                    if (enabled() && renderers.contains(renderer)) {
                        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT, 0);
                        bytes.addAndGet(REMOTE_FRAME_WIDTH * REMOTE_FRAME_HEIGHT * 3 / 2);
                        renderer.callbacks.renderFrame(frame);
                    }
                }
            });
        }
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /**
     * A frame from the track's source.
     */
    void onFrame(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        bytes.addAndGet(frame.width * frame.height * 3 / 2);
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
    }

    @Override
    public void dispose() {
        renderers.clear();
        super.dispose();
    }
}
