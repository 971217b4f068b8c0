/*
 * Minimal output stream built only from a media id and a media type, adding no behaviour of its
 * own.
 */
package cn.rongcloud.rtc.stream.local;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * 可输出数据流
 */
public class RongRTCDataOutputStream extends RongRTCStream {
    public RongRTCDataOutputStream(String mediaId, MediaType mediaType) {
        super(mediaId, mediaType);
    }
}
