/*
 * Models one incoming audio/video stream and its rendering state: the video track, the view that
 * shows it, its input-stream state and which simulcast layer to request. Track and view can arrive
 * in either order, and whichever setter runs second, finding the other already present, hands both
 * to the RongRTCVideoViewManager singleton for rendering. Releasing the stream, or setting its
 * state back to INIT, releases the attached view while the field still holds it.
 */
package cn.rongcloud.rtc.stream.remote;

import android.util.Log;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCStream;

public class RongRTCAVInputStream extends RongRTCStream {
    private static final String TAG = "RongRTCAVInputStream";
    /**
     * Stays null until setRongRTCVideoTrack is called; rendering cannot start before then.
     */
    private VideoTrack videoTrack;
    private RongRTCVideoView rongRTCVideoView;
    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;
    private String simulcast="2"; //1:普通流 播放高分辨率  2:tiny流 播放低分辨率

    public RongRTCAVInputStream(String mediaId, MediaType mediaType, String mediaConfigUrl, String tag, String userId, ResourceState state) {
        super(mediaId, mediaType, mediaConfigUrl, tag, userId, state);
    }


    /**
     * set videoTrack item
     *
     * @param videoTrack videoTrack item
     */
    public void setRongRTCVideoTrack(VideoTrack videoTrack) {
        Log.i(TAG, "setRongRTCVideoTrack()");
        // The track is stored even with no view yet, so a later setRongRTCVideoView can start
        // rendering with it.
        this.videoTrack = videoTrack;
        if (rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, rongRTCVideoView, getUserId(), getTag());
        }
    }

    /**
     * set RongRTCVideoView item
     *
     * @param rongRTCVideoView rongRTCVideoView
     */
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        Log.i(TAG, "setRongRTCVideoView()");
        this.rongRTCVideoView = rongRTCVideoView;
        if (videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, rongRTCVideoView, getUserId(), getTag());
        }
    }

    //get RongRTCVideoView item
    public RongRTCVideoView getRongRTCVideoView() {
        return rongRTCVideoView;
    }


    /**
     * set RongRTCVideoView whether or not to render view
     *
     * @param isDisplay if true display
     */
    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if (rongRTCVideoView != null) {
            // Both view calls are posted through the view's own post, so they run later on the
            // thread that handles that view.
            rongRTCVideoView.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read again inside the runnable because it may change between
                    // posting and running.
                    if (null != rongRTCVideoView) {
                        rongRTCVideoView.setAllowRenderer(isDisplay);
                        // The screen is cleared on either value of isDisplay, so the last drawn
                        // frame is removed when toggling.
                        rongRTCVideoView.clearScreen();
                    }
                }
            });
        }
    }

    // input stream release
    @Override
    public void release() {
        // Base cleanup runs first; the view is released only if one was ever attached.
        super.release();
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }

    public String getSimulcast() {
        return simulcast;
    }

    public void setSimulcast(String simulcast) {
        this.simulcast = simulcast;
    }

    public RongRTCAVInputStreamState getAVInputStreamState() {
        return inputStreamState;
    }

    public void setAVInputStreamState(RongRTCAVInputStreamState state) {
        this.inputStreamState = state;
        // Only a return to INIT releases the view; other states just store the value, and the view
        // reference is kept.
        if (state == RongRTCAVInputStreamState.INIT && rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }
}
