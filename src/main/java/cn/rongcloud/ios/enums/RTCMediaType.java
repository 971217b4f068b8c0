/*
 * Enumerates media resource kinds: pure audio, audio plus video, data, and no type.
 */
package cn.rongcloud.ios.enums;

/**
 * 媒体资源类型
 */
public enum RTCMediaType {
    /**
     * 纯音频
     */
    RTCMediaTypeAudio,
    /**
     *  音视频
     */
    RTCMediaTypeVideo,
    RTCMediaTypeData,
    /**
     *  没有类型
     */
    RTCMediaTypeNothing;
}
