/*
 * Holds one room's id, its local user and a map of remote users keyed by user id, and passes
 * room-level work to shared singletons. Remote users are added, removed and looked up in that map.
 * addRemoteVideo attaches a video track to the matching input stream of a remote user. Room
 * attributes are set, deleted and read through IMLibRTCClient using the room id; set and delete
 * also send an encoded message whose object name comes from its MessageTag annotation. Listener
 * registration goes to CenterManager, so it is not tied to this room instance.
 */
package cn.rongcloud.rtc.room;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * RongRTC 房间类
 *
 */
public class RongRTCRoom {

    private static final String TAG = "RongRTCRoom";

    private String roomId;
    /**
     * Can be null when the constructor was given null; addRemoteVideo and release read it without
     * a null check, so they need it to be set.
     */
    private Map<String, RongRTCRemoteUser> remoteUses;
    private RongRTCLocalUser localUser;
    /**
     * Key under which the generated id is kept in RongRTCSessionManager.
     */
    private static final String RONG_RTC_UUID = "RongRTC_uuid";

    /**
     * 构造 RongRTCRoom
     *
     * @param roomId      房间ID
     * @param remoteUsers 房间成员 用户ID 和 RongRTCRemoteUser 的集合
     */
    public RongRTCRoom(String roomId, RongRTCLocalUser localUser, Map<String, RongRTCRemoteUser> remoteUsers) {
        this.roomId = roomId;
        // The caller's map is stored as given, so this room and the caller share changes to it.
        this.remoteUses = remoteUsers;
        this.localUser = localUser;
        // Makes sure a persisted uuid exists before the room is used.
        initUUID();
    }


    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    /**
     * 获取 房间ID
     *
     * @return 传入的房间ID
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * 获取房间 用户 列表
     *
     * @return 以远端用的ID 为 key, RongRTCRemoteUser 实例为 value 的 Map
     */
    public Map<String, RongRTCRemoteUser> getRemoteUsers() {
        return remoteUses;
    }

    /**
     * Returns null when the map was never set or has no entry for userId.
     */
    public RongRTCRemoteUser getRemoteUser(String userId) {
        if (remoteUses != null) {
            return remoteUses.get(userId);
        }
        return null;
    }

    /**
     * 添加 远端用户
     *
     * @param remoteUser RongRTCRemoteUser 远端用户实现类
     */

    public void addRemoteUser(RongRTCRemoteUser remoteUser) {

        if (remoteUses == null) {
            remoteUses = new HashMap<>();
        }

        // Keyed by the user's id, so adding a user with an existing id replaces the earlier entry.
        remoteUses.put(remoteUser.getUserId(), remoteUser);
    }

    /**
     * 删除 远端用户 列表之中的某个用户
     *
     * @param userId 要删除的用户ID
     * @return 删除前 对应用户ID 的 RongRTCRemoteUser 实例
     */
    public RongRTCRemoteUser removeRemoteUser(String userId) {

        if (remoteUses == null) {
            return null;
        }

        return remoteUses.remove(userId);
    }

    private void initUUID(){

        // The id is created only when none is stored yet; after that, the stored value is reused
        // across rooms. It is only persisted, never kept in a field.
        String uuid = RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // Replacing each dash with '0' turns the 36-character UUID string into 36 hexadecimal
            // characters.
            uuid = uuid.replaceAll("-","0");
            RongRTCSessionManager.getInstance().put(RONG_RTC_UUID, uuid);
        }
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * release all RongRTCRemoteUser in the remoteUses
     */
    public void release() {

        // Releases each remote user but leaves them in the map.
        for (RongRTCRemoteUser remoteUser : remoteUses.values()) {
            remoteUser.release();
        }
    }


    /**
     * 添加远端视频
     * @param userID  远端用户ID
     * @param tag   Tag
     * @param mediaType mediaType
     * @param videoTrack rongRTCVideoTrack
     */

    public void addRemoteVideo(String userID, String tag, MediaType mediaType, VideoTrack videoTrack){

        Log.i(TAG, "addRemoteVideo() userID = " + userID + " ,tag = " + tag  );
        RongRTCRemoteUser remoteUser = remoteUses.get(userID);
        if (remoteUser == null){
            FinLog.i(TAG,"addRemoteVideo() remoteUser is null");
            return;
        }
        List<RongRTCAVInputStream> list =  remoteUser.getRemoteAVStreams();
        Log.i(TAG, "list size :" + list.size());
        if (list != null && list.size() > 0){

            Iterator<RongRTCAVInputStream> iterator = list.iterator();
            while (iterator.hasNext()){

                RongRTCAVInputStream inputStream = iterator.next();
                Log.i(TAG, "stream :" + inputStream.getMediaType() + " mediaType = " + mediaType);

                if (mediaType == MediaType.VIDEO && inputStream.getMediaType() == MediaType.VIDEO){
                    // Matches on the stream's tag. The stream's getTag must be non-null, because
                    // equals is called on it.
                    if (inputStream.getTag().equals(tag)) {
                        inputStream.setRongRTCVideoTrack(videoTrack);
                        // Stops at the first match, so only one stream per call gets the track
                        // even if several VIDEO streams share the tag.
                        break;
                    }
                }
            }

        }
    }


    /**
     * 添加存储属性
     *
     * @param value   存储属性值
     * @param key     存储属性键
     * @param message 消息
     * @param callback 接口回调
     */
    public void setRoomAttributeValue(String value, String key, MessageContent message, final RongRTCResultCallBack callback) {
        IMLibRTCClient client = IMLibRTCClient.getInstance();
        // The message class must carry a MessageTag annotation; its value becomes the object name
        // sent with the attribute.
        MessageTag messageTag = message.getClass().getAnnotation(MessageTag.class);
        String objectName = messageTag.value();
        // The encoded bytes are turned into a String with the platform default charset.
        String messageContent = new String(message.encode());
        client.rtcPutOuterDatum(roomId, 1, key, value,
                objectName, messageContent, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // Every IM error code becomes RongRTCCodeIMError, so the specific code is
                        // not passed to the caller.
                        callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
                    }
                });
    }

    /**
     * 删除存储属性
     *
     * @param attributeKeys   要删除的属性集
     * @param message 消息
     * @param callback 接口回调
     */
    public void deleteRoomAttributes(final List<String> attributeKeys, MessageContent message, final RongRTCResultCallBack callback) {
        IMLibRTCClient client = IMLibRTCClient.getInstance();
        MessageTag messageTag = message.getClass().getAnnotation(MessageTag.class);
        String objectName = messageTag.value();
        String messageContent = new String(message.encode());
        // Copies the keys into an array in list order.
        String[] attributes = new String[attributeKeys.size()];
        attributeKeys.toArray(attributes);
        client.rtcDeleteOuterData(roomId, 1, attributes,
                objectName, messageContent, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
                    }
                });
    }

    /**
     * 获取房间中的存储属性
     *
     * @param attributeKeys   要获取属性集
     * @param callback 接口回调
     */
    public void getRoomAttributes(final List<String> attributeKeys, final RongRTCDataResultCallBack<Map<String, String>> callback) {

        IMLibRTCClient client = IMLibRTCClient.getInstance();
        String[] attributes = new String[attributeKeys.size()];
        attributeKeys.toArray(attributes);
        IRongCallback.IRtcIODataCallback iRtcIODataCallbackCallback = new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> map, int i) {
                // Passes the returned key-value map to the caller and ignores the int argument.
                callback.onSuccess(map);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };
        client.rtcGetOuterData(roomId, 1, attributes, iRtcIODataCallbackCallback);

    }

    public void registerEventsListener(RongRTCEventsListener eventsListener){
        // Registered on the global CenterManager, so the listener stays registered after this room
        // is released until it is unregistered.
        CenterManager.getInstance().registerEventsListener(eventsListener);
    }

    public void unRegisterEventsListener(RongRTCEventsListener eventsListener){
        CenterManager.getInstance().unRegisterEventListener(eventsListener);
    }

    public void registerStatusReportListener(RongRTCStatusReportListener statusReportListener){
        CenterManager.getInstance().registerStatusReportListener(statusReportListener);
    }

    public void unRegisterStatusReportListener(RongRTCStatusReportListener statusReportListener){
        CenterManager.getInstance().unRegisterStatusReportListener(statusReportListener);
    }

    public void registerVideoFrameListener(RongRTCVideoFrameListener videoFrameListener){
        CenterManager.getInstance().registerVideoFrameListener(videoFrameListener);
    }

    public void unRegisterVideoFrameListener(RongRTCVideoFrameListener videoFrameListener){
        CenterManager.getInstance().unRegisterVideoFrameListener(videoFrameListener);
    }
}
