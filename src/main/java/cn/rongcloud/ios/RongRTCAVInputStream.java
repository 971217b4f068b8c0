package cn.rongcloud.ios;

import android.view.View;

import cn.rongcloud.ios.enums.RTCMediaType;
import cn.rongcloud.ios.interfaces.RongRTCAVInputStreamCallback;

/**
 * A remote stream as seen locally. Only the callback can be changed from outside; the other fields
 * are read through getters.
 */
public class RongRTCAVInputStream {

    private String userId;
    private String tag;
    private RTCMediaType streamType;
    private String streamId;
    private boolean state;
    private RongRTCAVInputStreamCallback callback;


    /**
     * Package-private, so render binding is reachable only from within cn.rongcloud.ios.
     */
    void setVideoRender(View render){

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
