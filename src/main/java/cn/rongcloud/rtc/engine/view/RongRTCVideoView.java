package cn.rongcloud.rtc.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * A view that takes a video track's frames. Frames arrive on engine threads; each one is counted,
 * its size kept and the view invalidated, then the frame is handed back to the engine. Drawing
 * only fills the view with one colour.
 */
public class RongRTCVideoView extends View implements VideoRenderer.Callbacks {

    private static final String TAG = "RongRTCVideoView";

    private final Object lock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean isInitialized = false;
    private boolean isFirstFrameRendered = false;
    private boolean allowRenderer = true;
    private boolean isLocal = false;
    private boolean mirror = false;

    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameRotation = 0;
    private int framesRendered = 0;
    private boolean hasFrame = false;

    public RongRTCVideoView(Context context) {
        super(context);
    }

    /**
     * Starts a new rendering session: the next frame counts as the first one again.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        FinLog.i(TAG, "init() isLocal = " + isLocal);
        synchronized (lock) {
            this.rendererEvents = rendererEvents;
            isInitialized = true;
            isFirstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
            framesRendered = 0;
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents events = null;
        boolean firstFrame = false;
        boolean sizeChanged = false;
        synchronized (lock) {
            if (isInitialized && allowRenderer) {
                events = rendererEvents;
                if (!isFirstFrameRendered) {
                    isFirstFrameRendered = true;
                    firstFrame = true;
                }
                if (frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation) {
                    frameWidth = frame.width;
                    frameHeight = frame.height;
                    frameRotation = frame.rotationDegree;
                    sizeChanged = true;
                }
                framesRendered++;
                hasFrame = true;
            }
        }
        VideoRenderer.renderFrameDone(frame);
        if (events == null) {
            return;
        }
        postInvalidate();
        if (firstFrame) {
            events.onFirstFrameRendered();
        }
        if (sizeChanged) {
            events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
        }
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setAllowRenderer(boolean allowRenderer) {
        FinLog.d(TAG, "setAllowRenderer() " + allowRenderer);
        synchronized (lock) {
            this.allowRenderer = allowRenderer;
        }
    }

    /**
     * Drops the shown frame; the view is drawn empty until the next frame.
     */
    public void clearScreen() {
        synchronized (lock) {
            hasFrame = false;
        }
        postInvalidate();
    }

    /**
     * Stops showing frames and forgets the events; frames that still arrive are only handed back.
     */
    public void release() {
        FinLog.i(TAG, "release() framesRendered = " + framesRendered);
        synchronized (lock) {
            isInitialized = false;
            rendererEvents = null;
            hasFrame = false;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean showFrame;
        synchronized (lock) {
            showFrame = hasFrame;
        }
        canvas.drawColor(showFrame ? Color.DKGRAY : Color.BLACK);
    }
}
