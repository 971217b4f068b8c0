package cn.rongcloud.ios.interfaces;

/**
 * Android 未提供
 */
public interface RongRTCAudioPCMBufferCallback {
}
