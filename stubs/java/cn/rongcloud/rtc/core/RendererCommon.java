/* Stands in for the media engine: the renderer event callbacks. */
package cn.rongcloud.rtc.core;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
