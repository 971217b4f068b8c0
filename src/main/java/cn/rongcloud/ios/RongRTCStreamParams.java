/*
 * Plain holder for the video size preset, frame rate, bitrate, codec type and a tiny-stream flag,
 * each readable through a getter. Every field except the flag has a public setter.
 * RongRTCAVOutputStream.initWithParameters takes an instance.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.enums.RongRTCBitrate;
import cn.rongcloud.ios.enums.RongRTCCodecType;
import cn.rongcloud.ios.enums.RongRTCVideoFPS;
import cn.rongcloud.ios.enums.RongRTCVideoSizePreset;

public class RongRTCStreamParams {
    private RongRTCVideoSizePreset preset;
    private RongRTCVideoFPS fps;
    private RongRTCBitrate bitrate;
    private RongRTCCodecType codecType;
    private boolean tinyStreamEnable;

    /**
     * Private, so code outside this class cannot change the flag, which stays at its default of
     * false.
     */
    private void setTinyStreamEnable(boolean enable){
        this.tinyStreamEnable = enable;
    }

    public boolean getTinyStreamEnable(){
        return tinyStreamEnable;
    }


    public void setPreset(RongRTCVideoSizePreset preset) {
        this.preset = preset;
    }

    public void setFps(RongRTCVideoFPS fps) {
        this.fps = fps;
    }

    public void setBitrate(RongRTCBitrate bitrate) {
        this.bitrate = bitrate;
    }

    public void setCodecType(RongRTCCodecType codecType) {
        this.codecType = codecType;
    }

    public RongRTCVideoFPS getFps() {
        return fps;
    }

    public RongRTCVideoSizePreset getPreset() {
        return preset;
    }

    public RongRTCBitrate getBitrate() {
        return bitrate;
    }

    public RongRTCCodecType getCodecType() {
        return codecType;
    }
}
