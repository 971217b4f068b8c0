/*
 * Maps camera choices to integer codes, 0 unspecified, 1 back and 2 front, which getValue returns.
 */
package cn.rongcloud.ios.enums;

public enum RongRTCDeviceCamera {
    // 不指定设备
    RongRTCCaptureDeviceUnspecified(0),
    // 后置摄像头
    RongRTCCaptureDeviceBack(1),
    // 前置摄像头
    RongRTCCaptureDeviceFront(2);

    int value;

    RongRTCDeviceCamera(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
