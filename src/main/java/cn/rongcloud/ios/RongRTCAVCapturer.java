/*
 * Gives the process one shared capturer. Each control forwards to the RongRTCCapture singleton:
 * microphone and camera muting, camera switching, speakerphone routing, and starting or stopping
 * camera capture. As a RongRTCAVOutputStream it wraps that same capture object, so setVideoRender
 * on it renders through the capture stream. Video and audio buffer callbacks are held in fields
 * assigned by their setters.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCAudioPCMBufferCallback;
import cn.rongcloud.ios.interfaces.RongRTCVideoSampleBufferCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;

public class RongRTCAVCapturer extends RongRTCAVOutputStream{
    /**
     * Created eagerly when the class loads, so sharedInstance never returns null and every caller
     * gets the same capturer.
     */
    private static RongRTCAVCapturer instance = new RongRTCAVCapturer();
    private CameraVideoCapturer videoCapturer;
    private ManualVideoCapture manualVideoCaptuer;
    private RongRTCVideoSampleBufferCallback videoCallback;
    private RongRTCAudioPCMBufferCallback audioCallback;

    private RongRTCAVCapturer(){
        // Passes the capture singleton up as the wrapped local stream, which is what the parent's
        // setVideoRender and the publish calls act on.
        super(RongRTCCapture.getInstance());
    }



    public static RongRTCAVCapturer sharedInstance(){
        return instance;
    }

    public void setCaptureParam(RongRTCVideoCaptureParam param){

    }

    /**
     * Passes the flag straight through as the mute flag, so true mutes the microphone and false
     * unmutes it.
     */
    public void setMicrophoneDisable(boolean disable){
        RongRTCCapture.getInstance().muteMicrophone(disable);
    }

    public void setCameraDisable(boolean disable){
        RongRTCCapture.getInstance().muteLocalVideo(disable);
    }

    public void switchCamera(){
        RongRTCCapture.getInstance().switchCamera();
    }

    public void useSpeaker(boolean isUseSpeaker){
        RongRTCCapture.getInstance().setEnableSpeakerphone(isUseSpeaker);
    }

    public void startCapture(){
        RongRTCCapture.getInstance().startCameraCapture();
    }

    public void stopCapture(){
        RongRTCCapture.getInstance().stopCameraCapture();
    }

    public void setVideoBufferCallback(RongRTCVideoSampleBufferCallback _callback){
        this.videoCallback = _callback;
    }

    public void setAudioBufferCallback(RongRTCAudioPCMBufferCallback _callback){
        this.audioCallback = _callback;
    }
}
