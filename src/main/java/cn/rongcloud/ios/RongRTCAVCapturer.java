package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCAudioPCMBufferCallback;
import cn.rongcloud.ios.interfaces.RongRTCVideoSampleBufferCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.ManualVideoCapture;

/**
 * Process-wide capturer. It extends RongRTCAVOutputStream, so capture is exposed through the
 * inherited output-stream methods.
 */
public class RongRTCAVCapturer extends RongRTCAVOutputStream{
    /**
     * Created when the class loads, and the private constructor keeps this the only instance.
     */
    private static RongRTCAVCapturer instance = new RongRTCAVCapturer();
    private CameraVideoCapturer videoCapturer;
    private ManualVideoCapture manualVideoCaptuer;
    private RongRTCVideoSampleBufferCallback videoCallback;
    private RongRTCAudioPCMBufferCallback audioCallback;

    private RongRTCAVCapturer(){}



    public static RongRTCAVCapturer sharedInstance(){
        return instance;
    }

    public void setCaptureParam(RongRTCVideoCaptureParam param){

    }

    public void setMicrophoneDisable(boolean disable){

    }

    public void setCameraDisable(boolean disable){

    }

    public void switchCamera(){

    }

    public void useSpeaker(boolean isUseSpeaker){

    }

    public void startCapture(){

    }

    public void stopCapture(){

    }

    /**
     * Replaces any earlier callback; passing null clears it.
     */
    public void setVideoBufferCallback(RongRTCVideoSampleBufferCallback _callback){
        this.videoCallback = _callback;
    }

    public void setAudioBufferCallback(RongRTCAudioPCMBufferCallback _callback){
        this.audioCallback = _callback;
    }
}
