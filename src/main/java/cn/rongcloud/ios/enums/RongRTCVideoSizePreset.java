package cn.rongcloud.ios.enums;

/**
 * iOS独有
 * 视频尺寸 Android 有宽、高、FPS 三个属性，通过 RongRTCConfig 设置
 */
public enum  RongRTCVideoSizePreset {
}
