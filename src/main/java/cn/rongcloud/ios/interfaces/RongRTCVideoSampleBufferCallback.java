package cn.rongcloud.ios.interfaces;

/**
 * Android 无回调
 */
public interface RongRTCVideoSampleBufferCallback {
}
