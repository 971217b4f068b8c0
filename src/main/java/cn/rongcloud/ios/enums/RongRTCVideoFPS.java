package cn.rongcloud.ios.enums;

/**
 * iOS独有
 */
public enum  RongRTCVideoFPS {
}
