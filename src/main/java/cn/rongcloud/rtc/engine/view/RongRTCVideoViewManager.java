/*
 * Keeps one process-wide EGL context and uses it to bind video tracks to RongRTCVideoView
 * renderers. Local tracks are mirrored and get the renderer added straight to the track. Remote
 * tracks are handed to RongRTCPubSubClient.renderVideoTrack instead. Both kinds report their first
 * drawn frame to CenterManager.onFirstFrameDraw with the user id and tag. release drops the
 * context, and the next getBaseContext call builds a new one.
 */
package cn.rongcloud.rtc.engine.view;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

public class RongRTCVideoViewManager {
    private String TAG = "RongRTCVideoViewManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    static volatile RongRTCVideoViewManager manager;
    /**
     * Starts as a placeholder and is replaced in the constructor by CenterManager's user id.
     */
    public String localUserId = "local_id";

    private EglBase.Context baseContext = EglBase.create().getEglBaseContext();

    public static RongRTCVideoViewManager getInstance(){
        if (manager == null) {
            synchronized (RongRTCVideoViewManager.class) {
                if (manager == null) {
                    manager = new RongRTCVideoViewManager();
                }
            }

        }
        return manager;
    }

    /**
     * Synchronized so that, after release, two concurrent callers create only one new context
     * between them.
     */
    public synchronized EglBase.Context getBaseContext() {
        if (baseContext == null) {
            baseContext = EglBase.create().getEglBaseContext();
        }
        return baseContext;
    }

    private RongRTCVideoViewManager(){
        FinLog.i(TAG, "init RongRTCVideoViewManager: " + getClass());
        // CenterManager must already hold the user id when getInstance first runs, because it is
        // read only once here.
        localUserId = CenterManager.getInstance().getUserId();
    }

    /**
     * The renderer is initialised on the shared context before any frames can reach it, which is
     * why init comes before addRenderer.
     */
    public void renderLocalVideoView(VideoTrack videoTrack, final RongRTCVideoView renderer, final String userId, final String tag) {
        FinLog.i(TAG, "renderLocalVideoView videoTrack: " + videoTrack + " renderer: " + renderer);
        renderer.setIsLocal(true);
        renderer.init(getBaseContext(),new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                FinLog.d(TAG,"renderLocalVideoView onFirstFrameRendered userId = "+ userId);
                CenterManager.getInstance().onFirstFrameDraw(userId, tag);
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                FinLog.d(TAG,"onFrameResolutionChanged() videoHeight: " + videoHeight + " videoHeight: " + videoHeight+" rotation: "+rotation);
            }
        });
        // Local preview is mirrored; the remote path below leaves mirroring untouched.
        renderer.setMirror(true);

        if (videoTrack != null && renderer != null) {
            videoTrack.addRenderer(new VideoRenderer(renderer));
        }
    }

    public void renderRemoteVideoView(VideoTrack videoTrack, RongRTCVideoView renderer, final String userId, final String tag) {
        FinLog.i(TAG, "renderRemoteVideoView videoTrack: " + videoTrack + " renderer: " + renderer);
        renderer.setIsLocal(false);
        renderer.init(getBaseContext(),
                new RendererCommon.RendererEvents() {
                    @Override
                    public void onFirstFrameRendered() {
                        FinLog.d(TAG,"renderRemoteVideoView onFirstFrameRendered userId = "+ userId + " ,tag = "+ tag);
                        CenterManager.getInstance().onFirstFrameDraw(userId, tag);
                    }

                    @Override
                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                        FinLog.d(TAG,"renderRemoteVideoView onFrameResolutionChanged() videoHeight: " + videoHeight + " videoHeight: " + videoHeight+" rotation: "+rotation);

                    }
                });

        if (videoTrack != null && renderer != null) {
            // Remote frames go through the pub/sub client rather than videoTrack.addRenderer, so
            // that client decides how the renderer is attached.
            RongRTCPubSubClient.getInstance().renderVideoTrack(videoTrack, new VideoRenderer(renderer));
        }
    }

    /**
     * Only clears the reference; the next getBaseContext call creates a fresh context.
     */
    public void release(){
        baseContext = null;
    }
}
