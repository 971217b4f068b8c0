/*
 * Binds a local video track to a video view and asks the view manager to render the track once
 * both are present. The track and the view can arrive in either order: each setter stores its
 * value and requests rendering only if the other is already set. Each setter keeps the first
 * non-null value and ignores later calls.
 */
package cn.rongcloud.rtc.stream.local;

import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * RongRTCAVOutputStream 可输出音/视频流信息基类
 */
public class RongRTCAVOutputStream extends RongRTCStream {

    private static final String TAG = "RongRTCAVOutputStream";

    protected RongRTCVideoView      rongRTCVideoView;
    private   VideoTrack videoTrack;

    public RongRTCAVOutputStream() {
    }

    /**
     * Output streams start with no media id and the fixed tag "RongCloudRTC", which is the same
     * tag passed to the renderer.
     */
    public RongRTCAVOutputStream(MediaType mediaType) {
        super(null, mediaType);
        setTag("RongCloudRTC");
    }


    public void setRongRTCVideoTrack(VideoTrack videoTrack) {
        Log.i(TAG, "setRongRTCVideoTrack() rongRTCVideoView " + rongRTCVideoView);
        if (this.videoTrack != null) {
            return;
        }
        this.videoTrack = videoTrack;
        if (rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderLocalVideoView(this.videoTrack
                    , rongRTCVideoView, CenterManager.getInstance().getUserId(), "RongCloudRTC");
        }
    }

    public void setRongRTCVideoView(RongRTCVideoView view) {
        Log.i(TAG, "setRongRTCVideoView()");
        if (this.rongRTCVideoView != null) {
            return;
        }
        this.rongRTCVideoView = view;
        if (videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderLocalVideoView(this.videoTrack
                    , rongRTCVideoView, CenterManager.getInstance().getUserId(), "RongCloudRTC");
        }

    }

    /**
     * When a view is attached, this releases the view and drops both the view and the track, so
     * the setters accept new ones afterwards.
     */
    @Override
    public void release() {
        super.release();
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
            videoTrack = null;
        }
    }
}
