/*
 * Plain holder for capture settings: camera, size preset, frame rate and whether to turn the
 * camera on, each with a setter and a getter. RongRTCAVCapturer.setCaptureParam accepts an
 * instance.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.enums.RongRTCDeviceCamera;
import cn.rongcloud.ios.enums.RongRTCVideoFPS;
import cn.rongcloud.ios.enums.RongRTCVideoSizePreset;

public class RongRTCVideoCaptureParam {

    private RongRTCDeviceCamera camera;
    private RongRTCVideoSizePreset preset;

    private RongRTCVideoFPS fps;

    /**
     * Defaults to false until setTurnOnCamera is called, while the three enum fields default to
     * null.
     */
    private boolean turnOnCamera;

    public void setCamera(RongRTCDeviceCamera camera) {
        this.camera = camera;
    }


    public void setFps(RongRTCVideoFPS fps) {
        this.fps = fps;
    }

    public void setPreset(RongRTCVideoSizePreset preset) {
        this.preset = preset;
    }

    public void setTurnOnCamera(boolean turnOnCamera) {
        this.turnOnCamera = turnOnCamera;
    }

    public RongRTCVideoSizePreset getPreset() {
        return preset;
    }

    public RongRTCDeviceCamera getCamera() {
        return camera;
    }

    public RongRTCVideoFPS getFps() {
        return fps;
    }

    public boolean getTurnOnCamera(){
        return turnOnCamera;
    }

}
