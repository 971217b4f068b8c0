/*
 * Represents the local participant. Publishing and unpublishing of the default or a custom stream
 * go through the shared RongRTCPubSubClient. User attributes are set, deleted and read directly on
 * the local user held by CenterManager. Results return through
 * RongRTCPubSubClient.OperationCallBack or RongRTCRoom.AttributesCallBack, which adapt the rtc
 * callbacks to the public callback interfaces.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCAttributeOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCOperationCallback;
import cn.rongcloud.rtc.CenterManager;

import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RongRTCLocalUser extends RongRTCUser{
    private List<RongRTCAVOutputStream> localAVStreams;
    private List<RongRTCDataOutputStream> localDataStreams;

    public RongRTCLocalUser(){}

    RongRTCLocalUser(cn.rongcloud.rtc.user.RongRTCLocalUser user){
        // The parent copies only the id and extra from this user. Later calls act on
        // CenterManager's current local user, not on this argument.
        super(user);
    }

    /**
     * 发布默认流
     * @param callback
     */
    public void publishDefaultAVStream(RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().publishDefaultAVStream(callback);
    }

    /**
     * 取消发布默认流
     * @param callback
     */
    public void unpublishDefaultAVStream(RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().unpublishDefaultAVStream(callback);
    }

    /**
     * 发布自定义 AV 流
     * @param stream
     * @param extra
     * @param callback
     */
    public void publishAVStream(RongRTCAVOutputStream stream, String extra, RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().publishAVStream(stream,extra,callback);
    }

    /**
     * 取消发布自定义 AV 流
     * @param stream
     * @param extra
     * @param callback
     */
    public void unpublishAVStream(RongRTCAVOutputStream stream, String extra, RongRTCOperationCallback callback){
        RongRTCPubSubClient.sharedClient().unpublishAVStream(stream,extra,callback);

    }

    /**
     * 设置单个用户属性
     * @param attributeValue
     * @param attributeKey
     * @param pushContent
     * @param callback
     */
    public void setAttributeValue(String attributeValue, String attributeKey, MessageContent pushContent, RongRTCOperationCallback callback){
        // The argument order flips here: this method takes the value first, but the underlying
        // call takes the key first. Swapping them would silently store the wrong pair.
        CenterManager.getInstance().getLocalUser().setAttributeValue(attributeKey, attributeValue, pushContent, new RongRTCPubSubClient.OperationCallBack(callback));
    }

    /**
     * 删除用户属性
     * @param attributeKeys
     * @param pushContent
     * @param callback
     */
    public void deleteAttributes(List<String> attributeKeys, MessageContent pushContent, RongRTCOperationCallback callback){
        CenterManager.getInstance().getLocalUser().deleteAttributes(attributeKeys, pushContent, new RongRTCPubSubClient.OperationCallBack(callback));
    }

    /**
     * 获取用户属性
     * @param attributeKeys
     * @param callback
     */
    public void getAttributes(List<String> attributeKeys, RongRTCAttributeOperationCallback callback){
        // On success the attributes arrive as a Hashtable built by AttributesCallBack; on failure
        // they arrive as null.
        CenterManager.getInstance().getLocalUser().getAttributes(attributeKeys, new RongRTCRoom.AttributesCallBack(callback));
    }
}
