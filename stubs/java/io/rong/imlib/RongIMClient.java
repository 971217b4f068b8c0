// Stands in for the IM SDK's client and host: init loads the RTC extension module by name, connect
// makes a user current, and messages from the in-memory IM server (IMLibRTCClient) reach the module.
package io.rong.imlib;

import android.content.Context;

import io.rong.common.RLog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {

    private static final String TAG = "RongIMClient";
    private static final String MODULE_CLASS = "cn.rongcloud.rtc.RongRTCExtensionModule";
    private static final RongIMClient instance = new RongIMClient();

    private volatile IMLibExtensionModule module;
    private final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<>();
    private volatile String currentUserId;
    private volatile ConnectionStatusListener.ConnectionStatus connectionStatus =
            ConnectionStatusListener.ConnectionStatus.UNCONNECTED;

    public static RongIMClient getInstance() {
        return instance;
    }

    /**
     * Loads the extension module by its class name, calls its onCreate and registers its message
     * types by their @MessageTag value.
     */
    public static void init(Context context, String appKey) {
        IMLibExtensionModule extensionModule;
        try {
            extensionModule = (IMLibExtensionModule) Class.forName(MODULE_CLASS).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + MODULE_CLASS, e);
        }
        extensionModule.onCreate(context, appKey);
        Map<String, Class<? extends MessageContent>> types = new HashMap<>();
        List<Class<? extends MessageContent>> list = extensionModule.getMessageContentList();
        if (list != null) {
            for (Class<? extends MessageContent> clazz : list) {
                types.put(clazz.getAnnotation(MessageTag.class).value(), clazz);
            }
        }
        synchronized (instance.messageTypes) {
            instance.messageTypes.clear();
            instance.messageTypes.putAll(types);
        }
        instance.module = extensionModule;
    }

    /**
     * There is no token server here: the token is taken as the user id. The user becomes current
     * and the module hears onLogin and onConnectStatusChanged(CONNECTED) before this returns;
     * callback.onSuccess(userId) comes on the stand-in's background thread.
     */
    public static void connect(final String token, final ResultCallback<String> callback) {
        final String userId = token;
        instance.currentUserId = userId;
        instance.connectionStatus = ConnectionStatusListener.ConnectionStatus.CONNECTED;
        IMLibExtensionModule extensionModule = instance.module;
        if (extensionModule != null) {
            extensionModule.onLogin(userId, token);
            extensionModule.onConnectStatusChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        }
        if (callback != null) {
            IMLibRTCClient.executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(userId);
                }
            });
        }
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Hands an RTC room message to the module as the registered class whose @MessageTag value is
     * objectName, built from the content's UTF-8 bytes. Unknown object names are dropped.
     */
    void receive(String roomId, String senderUserId, String objectName, String content) {
        IMLibExtensionModule extensionModule = module;
        Class<? extends MessageContent> clazz;
        synchronized (messageTypes) {
            clazz = messageTypes.get(objectName);
        }
        if (extensionModule == null || clazz == null) {
            return;
        }
        MessageContent messageContent;
        try {
            messageContent = clazz.getConstructor(byte[].class).newInstance((Object) content.getBytes(StandardCharsets.UTF_8));
        } catch (ReflectiveOperationException e) {
            RLog.e(TAG, "cannot build " + objectName, e);
            return;
        }
        Message message = new Message(Conversation.ConversationType.RTC_ROOM, roomId, senderUserId, messageContent);
        extensionModule.onReceiveMessage(message, 0, false, 0);
    }

    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        NOT_CONNECTED(30001),
        INVALID_PARAMETER(30002),
        NOT_IN_ROOM(40001);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED,
            UNCONNECTED
        }
    }
}
