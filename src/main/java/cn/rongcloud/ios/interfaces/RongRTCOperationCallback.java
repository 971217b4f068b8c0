/*
 * Reports an operation's outcome as a success flag and an error message.
 */
package cn.rongcloud.ios.interfaces;

public interface RongRTCOperationCallback {

    // 操作结果回调
    void callback(boolean isSuccess, String errorMessage);

}
