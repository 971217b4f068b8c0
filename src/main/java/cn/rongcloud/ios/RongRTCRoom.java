package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCAttributeOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCRoomMessageCallback;

import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * Getters return the stored references directly, so callers share the same list and user objects.
 */
public class RongRTCRoom {
    private String roomId;
    private RongRTCLocalUser localUser;
    private List<RongRTCRemoteUser> remoteUsers;
    private RongRTCRoomMessageCallback callback;

    /**
     * 获取本地用户
     * @return
     */
    public RongRTCLocalUser getLocalUser(){
        return localUser;
    }

    /**
     * 获取远端用户
     * @return
     */
    public List<RongRTCRemoteUser> getRemoteUsers(){
        // The stored list, not a copy, and null until assigned.
        return remoteUsers;
    }

    /**
     * 获取房间ID
     * @return
     */
    public String getRoomId(){
        return roomId;
    }

    /**
     * 设置房间回调
     * @param _callback
     * @return
     */
    public boolean setRoomMessageCallback(RongRTCRoomMessageCallback _callback){
        // Replaces any earlier callback; null clears it.
        this.callback = _callback;
        // Always returns true, so the result cannot signal failure.
        return true;
    }

    /**
     * 设置房间属性
     * @param attributeValue
     * @param attributeKey
     * @param pushContent
     * @param callback
     */
    public void setRoomAttributeValue(String attributeValue, String attributeKey, MessageContent pushContent, RongRTCOperationCallback callback){

    }

    /**
     * 删除房间属性
     * @param attributeKeys
     * @param pushContent
     * @param callback
     */
    public void deleteRoomAttributes(List<String> attributeKeys, MessageContent pushContent, RongRTCOperationCallback callback){

    }

    /**
     * 获取房间属性
     * @param attributeKeys
     * @param callback
     */
    public void getRoomAttributes(List<String> attributeKeys, RongRTCAttributeOperationCallback callback){

    }

}
