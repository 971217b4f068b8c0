package cn.rongcloud.ios;

import android.view.View;

public class RongRTCAVOutputStream {
    private String userId;
    private String tag;
    private String streamId;

    /**
     * Returns a new object instead of configuring this one, so callers must keep the returned
     * stream.
     */
    public RongRTCAVOutputStream initWithParameters(RongRTCStreamParams params,String tag){
        return new RongRTCAVOutputStream();
    }

    public String write(byte[] buffer){
        return "";
    };


    public void setVideoRender(View render){

    }
}
