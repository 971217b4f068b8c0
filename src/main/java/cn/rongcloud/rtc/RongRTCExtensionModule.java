/*
 * Hooks the RTC layer into the IM library's extension lifecycle. onCreate initializes
 * CenterManager with the app key, onLogin passes the user id and token on, and incoming messages
 * of the RTC_ROOM conversation type are handed to CenterManager. It registers four message content
 * classes covering resource publish, unpublish and modify plus room user state. Connection changes
 * are only logged, and logout and destroy do nothing.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class RongRTCExtensionModule implements IMLibExtensionModule {

    private static final String TAG = "RongRTCExtensionModule";

    @Override
    public void onCreate(Context context, String appKey) {
        //初始化IM RTC模块
        CenterManager.init(context, appKey);
    }

    @Override
    public void onLogin(String userId, String token) {
        CenterManager.getInstance().onLogin(userId, token);
    }

    @Override
    public boolean onReceiveMessage(Message message, int left, boolean offline, int cmdLeft) {
        // Every incoming message is logged before the type check, including ones this module does
        // not take.
        FinLog.i(TAG, "onReceiveMessage() message: " + message);
        // Only RTC_ROOM messages reach CenterManager and return true. Any other conversation type
        // returns false without being touched.
        if (message.getConversationType().equals(Conversation.ConversationType.RTC_ROOM)) {
            CenterManager.getInstance().onReceivedMessage(message);
            return true;
        }
        return false;
    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        // A new list is built on every call, so a caller changing it does not affect later calls.
        List<Class<? extends MessageContent>> messageContentClazzList = new ArrayList<>();
        messageContentClazzList.add(PublishResourceMessage.class);
        messageContentClazzList.add(UnPublishResourceMessage.class);
        messageContentClazzList.add(ModifyResourceMessage.class);
        messageContentClazzList.add(RoomUserStateMessage.class);
        return messageContentClazzList;
    }

    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        // Returns null rather than an empty list, so no command message classes are offered.
        return null;
    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        FinLog.i(TAG, "onChanged() connectionStatus = " + connectionStatus);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onDestroy() {

    }

}
