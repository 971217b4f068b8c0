package cn.rongcloud.ios.enums;

/**
 * iOS独有
 * Android 通过 RongRTCConfig 中的 Builder 去设置码率
 */
public enum RongRTCBitrate {
}
