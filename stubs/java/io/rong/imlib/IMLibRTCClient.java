// Stands in for the IM SDK's RTC room client and, behind it, an in-memory IM server shared by every
// client in the process. Callbacks and message deliveries run on one background thread.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public class IMLibRTCClient {

    private static final String USER_STATE_OBJECT_NAME = "RCRTC:state";
    private static final int USER_STATE_JOIN = 0;
    private static final int USER_STATE_LEFT = 1;
    private static final int ROOM_DATA_TYPE = 1;

    /**
     * The VoIP info getVoIPInfo answers; the host may set it. None by default.
     */
    public static volatile String voIPInfo;

    /**
     * The single background thread every answer and delivery runs on. The room state below is
     * only touched from it.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "im-server");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Map<String, Room> rooms = new HashMap<>();
    private static final IMLibRTCClient instance = new IMLibRTCClient(null);

    /**
     * null: acts for the current user of RongIMClient.
     */
    private final String userId;

    /**
     * A client acting for another participant of the process's rooms.
     */
    public IMLibRTCClient(String userId) {
        this.userId = userId;
    }

    /**
     * The client acting for the current user of RongIMClient.
     */
    public static IMLibRTCClient getInstance() {
        return instance;
    }

    public String getVoIPInfo() {
        return voIPInfo;
    }

    public void getRTCToken(final RongIMClient.ResultCallback<String> callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(caller)) {
                    callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED);
                    return;
                }
                // The token is a fresh random UUID made locally, not one fetched from a server as
                // the SDK does, and the only error it gives is NOT_CONNECTED for an empty caller.
                callback.onSuccess(UUID.randomUUID().toString());
            }
        });
    }

    public void joinRTCRoomAndGetData(final String roomId, final IRongCallback.IRTCDataCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, false);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                Room room = rooms.get(roomId);
                if (room == null) {
                    room = new Room();
                    rooms.put(roomId, room);
                }
                if (!room.members.containsKey(caller)) {
                    room.members.put(caller, new Member());
                }
                List<RTCUser> others = new ArrayList<>();
                for (Map.Entry<String, Member> entry : room.members.entrySet()) {
                    if (!entry.getKey().equals(caller)) {
                        others.add(new RTCUser(entry.getKey(), new HashMap<>(entry.getValue().data)));
                    }
                }
                send(room, roomId, caller, USER_STATE_OBJECT_NAME, userState(caller, USER_STATE_JOIN));
                callback.onSuccess(others, 0);
            }
        });
    }

    public void exitRTCRoom(final String roomId, final RongIMClient.OperationCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, true);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                Room room = rooms.get(roomId);
                room.members.remove(caller);
                send(room, roomId, caller, USER_STATE_OBJECT_NAME, userState(caller, USER_STATE_LEFT));
                if (room.members.isEmpty()) {
                    rooms.remove(roomId);
                }
                callback.onSuccess();
            }
        });
    }

    public void sendRTCPing(final String roomId, final RongIMClient.OperationCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, true);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                // No ping leaves the process: success only means the caller is still a member of
                // the room.
                callback.onSuccess();
            }
        });
    }

    /**
     * Keeps key/value in the caller's member data (what later joins answer) and sends content to
     * the room's other members.
     */
    public void rtcPutInnerDatum(final String roomId, int type, final String key, final String value,
                                 final String objectName, final String content,
                                 final RongIMClient.OperationCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, true);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                Room room = rooms.get(roomId);
                room.members.get(caller).data.put(key, value);
                send(room, roomId, caller, objectName, content);
                callback.onSuccess();
            }
        });
    }

    /**
     * Type 1 keeps the attribute for the room, type 2 for the caller; content goes to the others.
     */
    public void rtcPutOuterDatum(final String roomId, final int type, final String key, final String value,
                                 final String objectName, final String content,
                                 final RongIMClient.OperationCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, true);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                Room room = rooms.get(roomId);
                room.attributes(type, caller).put(key, value);
                send(room, roomId, caller, objectName, content);
                callback.onSuccess();
            }
        });
    }

    public void rtcDeleteOuterData(final String roomId, final int type, final String[] keys,
                                   final String objectName, final String content,
                                   final RongIMClient.OperationCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, true);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                Room room = rooms.get(roomId);
                Map<String, String> attributes = room.attributes(type, caller);
                for (String key : keys) {
                    attributes.remove(key);
                }
                send(room, roomId, caller, objectName, content);
                callback.onSuccess();
            }
        });
    }

    /**
     * Answers the asked keys that exist.
     */
    public void rtcGetOuterData(final String roomId, final int type, final String[] keys,
                                final IRongCallback.IRtcIODataCallback callback) {
        final String caller = caller();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode error = check(caller, roomId, true);
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                Map<String, String> attributes = rooms.get(roomId).attributes(type, caller);
                Map<String, String> result = new HashMap<>();
                for (String key : keys) {
                    if (attributes.containsKey(key)) {
                        result.put(key, attributes.get(key));
                    }
                }
                callback.onSuccess(result, 0);
            }
        });
    }

    private String caller() {
        return userId != null ? userId : RongIMClient.getInstance().getCurrentUserId();
    }

    private static RongIMClient.ErrorCode check(String caller, String roomId, boolean member) {
        if (isEmpty(caller)) {
            return RongIMClient.ErrorCode.NOT_CONNECTED;
        }
        if (isEmpty(roomId)) {
            return RongIMClient.ErrorCode.INVALID_PARAMETER;
        }
        if (member) {
            Room room = rooms.get(roomId);
            if (room == null || !room.members.containsKey(caller)) {
                return RongIMClient.ErrorCode.NOT_IN_ROOM;
            }
        }
        return null;
    }

    /**
     * Delivers to the room's members other than the sender; only the current user of RongIMClient
     * has a module to receive it.
     */
    private static void send(Room room, String roomId, String sender, String objectName, String content) {
        String currentUserId = RongIMClient.getInstance().getCurrentUserId();
        for (String memberId : new ArrayList<>(room.members.keySet())) {
            if (!memberId.equals(sender) && memberId.equals(currentUserId)) {
                RongIMClient.getInstance().receive(roomId, sender, objectName, content);
            }
        }
    }

    private static String userState(String userId, int state) {
        return "{\"users\":[{\"userId\":" + JSONObject.quote(userId) + ",\"state\":" + state + "}]}";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static class Member {
        final Map<String, String> data = new HashMap<>();
        final Map<String, String> attributes = new HashMap<>();
    }

    private static class Room {
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, String> attributes = new HashMap<>();

        Map<String, String> attributes(int type, String caller) {
            return type == ROOM_DATA_TYPE ? attributes : members.get(caller).attributes;
        }
    }
}
