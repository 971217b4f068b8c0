/*
 * Wraps a remote stream from the rtc layer. When built, it copies the user id, tag, media id,
 * media type and resource state into fields, so the getters show a snapshot taken at that moment.
 * The of method converts whole lists for remote users and room events. The wrapped stream stays
 * reachable within the package for subscribing and rendering.
 */
package cn.rongcloud.ios;

import android.view.View;

import cn.rongcloud.ios.enums.RTCMediaType;
import cn.rongcloud.ios.interfaces.RongRTCAVInputStreamCallback;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;

import java.util.ArrayList;
import java.util.List;

public class RongRTCAVInputStream {

    private String userId;
    private String tag;
    private RTCMediaType streamType;
    private String streamId;
    private boolean state;
    private RongRTCAVInputStreamCallback callback;
    /**
     * Package-visible so that RongRTCPubSubClient can set its simulcast value and pass it on; it
     * is null for instances made with the public no-argument constructor.
     */
    cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream rtcStream;

    public RongRTCAVInputStream(){}

    RongRTCAVInputStream(cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream rtcStream){
        this.rtcStream = rtcStream;
        userId = rtcStream.getUserId();
        tag = rtcStream.getTag();
        // Any media type other than AUDIO maps to the video type.
        streamType = rtcStream.getMediaType() == MediaType.AUDIO ? RTCMediaType.RTCMediaTypeAudio : RTCMediaType.RTCMediaTypeVideo;
        streamId = rtcStream.getMediaId();
        // True only for the NORMAL resource state; every other state gives false.
        state = rtcStream.getResourceState() == ResourceState.NORMAL;
    }

    /**
     * Keeps the input order and builds one new wrapper per element; an empty list gives an empty
     * list.
     */
    static List<RongRTCAVInputStream> of(List<cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream> rtcStreams){
        List<RongRTCAVInputStream> streams = new ArrayList<>();
        for (cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream rtcStream : rtcStreams) {
            streams.add(new RongRTCAVInputStream(rtcStream));
        }
        return streams;
    }

    void setVideoRender(View render){
        // The view must be a RongRTCVideoView, or the cast throws ClassCastException.
        rtcStream.setRongRTCVideoView((RongRTCVideoView) render);
    };

    public void setCallback(RongRTCAVInputStreamCallback callback){
        this.callback = callback;
    }

    public String getUserId(){
        return userId;
    }

    public RTCMediaType getStreamType(){
        return streamType;
    }

    public String getStreamId(){
        return streamId;
    }

    public String getTag(){
        return tag;
    }
}
