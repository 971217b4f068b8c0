/*
 * Wraps a joined rtc room. The constructor copies the room id and builds wrappers for the local
 * user and for each remote user present at that moment. Setting a room callback registers one
 * events listener with CenterManager; the listener turns each rtc event into fresh wrappers and
 * calls the matching callback method. Clearing the callback unregisters it. Room attributes are
 * set, deleted and read on the wrapped room, with results passed through OperationCallBack or
 * AttributesCallBack.
 */
package cn.rongcloud.ios;

import cn.rongcloud.ios.interfaces.RongRTCAttributeOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCOperationCallback;
import cn.rongcloud.ios.interfaces.RongRTCRoomMessageCallback;
import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RongRTCRoom {
    private String roomId;
    private RongRTCLocalUser localUser;
    private List<RongRTCRemoteUser> remoteUsers;
    /**
     * Each listener method reads this field when an event arrives, so replacing the callback
     * redirects all later events.
     */
    private RongRTCRoomMessageCallback callback;
    private cn.rongcloud.rtc.room.RongRTCRoom rtcRoom;

    /**
     * Turns the rtc room events into the calls of the current callback.
     */
    private RongRTCEventsListener eventsListener = new RongRTCEventsListener() {
        @Override
        public void onRemoteUserPublishResource(cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser, List<cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream> streams) {
            // Each event builds new wrappers, so one stream yields distinct objects across events;
            // compare streams by stream id, not by identity.
            callback.didPublishStreams(RongRTCAVInputStream.of(streams));
        }

        @Override
        public void onRemoteUserModifyResource(cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser, List<cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream> streams) {
            // The two booleans have opposite sense. For audio, true means the state is not NORMAL
            // (muted); for video, true means it is NORMAL (enabled). For example, a non-NORMAL
            // audio stream gives audioStreamDidMute(stream, true), and a NORMAL video stream gives
            // videoStreamDidEnable(stream, true).
            for (cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream stream : streams) {
                if (stream.getMediaType() == MediaType.AUDIO) {
                    callback.audioStreamDidMute(new RongRTCAVInputStream(stream), stream.getResourceState() != ResourceState.NORMAL);
                } else {
                    callback.videoStreamDidEnable(new RongRTCAVInputStream(stream), stream.getResourceState() == ResourceState.NORMAL);
                }
            }
        }

        @Override
        public void onRemoteUserUnPublishResource(cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser, List<cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream> streams) {
            callback.didUnpublishStreams(RongRTCAVInputStream.of(streams));
        }

        @Override
        public void onUserJoined(cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser) {
            callback.didJoinUser(new RongRTCRemoteUser(remoteUser));
        }

        @Override
        public void onUserLeft(cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser) {
            callback.didLeaveUser(new RongRTCRemoteUser(remoteUser));
        }

        @Override
        public void onUserOffline(cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser) {
            // Going offline is reported the same way as leaving, through didLeaveUser.
            callback.didLeaveUser(new RongRTCRemoteUser(remoteUser));
        }

        @Override
        public void onTrackAdd(String kind, String streamId) {
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            // Only remote video streams are reported; the local preview matches no remote user.
            cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser = rtcRoom.getRemoteUser(userId);
            if (remoteUser != null) {
                for (cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream stream : remoteUser.getRemoteAVStreams()) {
                    // Every VIDEO stream of that user whose tag equals the reported one is
                    // reported, each as a new wrapper; a null tag makes tag.equals throw.
                    if (stream.getMediaType() == MediaType.VIDEO && tag.equals(stream.getTag())) {
                        callback.didReportFirstKeyframe(new RongRTCAVInputStream(stream));
                    }
                }
            }
        }

        @Override
        public void onExceptionalquit() {
            // Passes this wrapper itself rather than a new one.
            callback.didLeaveRoom(RongRTCRoom.this);
        }
    };

    public RongRTCRoom(){}

    /**
     * remoteUsers is a snapshot. Later joins and leaves reach only the callback and are never
     * added to or removed from this list.
     */
    RongRTCRoom(cn.rongcloud.rtc.room.RongRTCRoom rtcRoom){
        this.rtcRoom = rtcRoom;
        roomId = rtcRoom.getRoomId();
        localUser = new RongRTCLocalUser(rtcRoom.getLocalUser());
        remoteUsers = new ArrayList<>();
        // The order follows the iteration order of the rtc room's map values.
        for (cn.rongcloud.rtc.user.RongRTCRemoteUser remoteUser : rtcRoom.getRemoteUsers().values()) {
            remoteUsers.add(new RongRTCRemoteUser(remoteUser));
        }
    }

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
        this.callback = _callback;
        // The rtc events reach this room's callback only while one is set.
        if (_callback != null) {
            CenterManager.getInstance().registerEventsListener(eventsListener);
        } else {
            CenterManager.getInstance().unRegisterEventListener(eventsListener);
        }
        // Always returns true, whether the listener was registered or unregistered.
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
        // Here the value comes before the key, the same order as this method's parameters.
        rtcRoom.setRoomAttributeValue(attributeValue, attributeKey, pushContent, new RongRTCPubSubClient.OperationCallBack(callback));
    }

    /**
     * 删除房间属性
     * @param attributeKeys
     * @param pushContent
     * @param callback
     */
    public void deleteRoomAttributes(List<String> attributeKeys, MessageContent pushContent, RongRTCOperationCallback callback){
        rtcRoom.deleteRoomAttributes(attributeKeys, pushContent, new RongRTCPubSubClient.OperationCallBack(callback));
    }

    /**
     * 获取房间属性
     * @param attributeKeys
     * @param callback
     */
    public void getRoomAttributes(List<String> attributeKeys, RongRTCAttributeOperationCallback callback){
        rtcRoom.getRoomAttributes(attributeKeys, new AttributesCallBack(callback));
    }

    /**
     * Answers an attribute callback: (true, null, the attributes as a Hashtable) on success, or
     * false with the error code's reason and no attributes.
     */
    static class AttributesCallBack implements RongRTCDataResultCallBack<Map<String, String>> {
        private RongRTCAttributeOperationCallback callback;

        AttributesCallBack(RongRTCAttributeOperationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(Map<String, String> data) {
            // Hashtable rejects nulls, so a null data map, or a null key or value inside it,
            // throws NullPointerException here.
            callback.callback(true, null, new Hashtable<>(data));
        }

        @Override
        public void onFailed(RTCErrorCode code) {
            callback.callback(false, code.gerReason(), null);
        }
    }
}
