/*
 * Wraps a native audio track handle, passing it to MediaStreamTrack unchanged.
 */
package cn.rongcloud.rtc.core;

public class AudioTrack extends MediaStreamTrack{
    public AudioTrack(long nativeTrack) {
        super(nativeTrack);
    }
}
