/*
 * Wraps a local stream from the rtc layer. initWithParameters builds a new video stream carrying
 * the given tag and returns it in a fresh wrapper. RongRTCPubSubClient reads the wrapped stream
 * when publishing.
 */
package cn.rongcloud.ios;

import android.view.View;

import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.stream.MediaType;

public class RongRTCAVOutputStream {
    private String userId;
    private String tag;
    private String streamId;
    cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream rtcStream;

    public RongRTCAVOutputStream(){}

    RongRTCAVOutputStream(cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream rtcStream){
        this.rtcStream = rtcStream;
    }

    public RongRTCAVOutputStream initWithParameters(RongRTCStreamParams params,String tag){
        // Always creates a VIDEO stream and returns a new wrapper, leaving the object it is called
        // on unchanged.
        cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream rtcStream = new cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream(MediaType.VIDEO);
        rtcStream.setTag(tag);
        return new RongRTCAVOutputStream(rtcStream);
    }

    public String write(byte[] buffer){
        return "";
    };


    public void setVideoRender(View render){
        // The view must be a RongRTCVideoView, or the cast throws ClassCastException.
        rtcStream.setRongRTCVideoView((RongRTCVideoView) render);
    }
}
