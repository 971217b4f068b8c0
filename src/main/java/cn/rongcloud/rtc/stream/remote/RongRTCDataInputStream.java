package cn.rongcloud.rtc.stream.remote;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * Remote data stream. The two receive methods are empty hooks for subclasses to override, called
 * once per received message.
 */
public class RongRTCDataInputStream extends RongRTCStream {
    public RongRTCDataInputStream(String mediaId, MediaType mediaType, String mediaConfigUrl, String tag, String userId, ResourceState state) {
        super(mediaId, mediaType, mediaConfigUrl, tag, userId, state);
    }

    /**
     * receive data stream(one stream callback once)
     *
     * @param rongRTCDataStream stream object
     * @param data              received data
     */
    protected void receiveDataInputStream(RongRTCDataInputStream rongRTCDataStream, byte[] data) {
    }


    /**
     * receive string message callback(one message callback once)
     *
     * @param rongRTCDataStream stream object
     * @param data              received data
     */
    protected void receiveStringInputStream(RongRTCDataInputStream rongRTCDataStream, String data) {
    }
}
