/*
 * Reports a stream-attribute operation's success, error message and resulting attribute
 * dictionary.
 */
package cn.rongcloud.ios.interfaces;

import java.util.Dictionary;

public interface RongRTCAttributeOperationCallback {
    //流属性操作结果回调
    void callback(boolean isSuccess, String errorMessage, Dictionary<String, String> attributes);

}
