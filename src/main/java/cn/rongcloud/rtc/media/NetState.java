package cn.rongcloud.rtc.media;

/**
 * Kind of the connected network.
 */
public enum NetState {
    NONE,
    WIFI,
    MOBILE
}
