/* Stands in for the media engine: its audio device settings. The stand-in plays and records nothing, so it only keeps the flag. */
package cn.rongcloud.rtc.core.voiceengine;

public class RongRTCAudioManager {

    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
