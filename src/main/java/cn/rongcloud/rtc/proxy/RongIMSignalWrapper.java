/*
 * Wraps the IM client's RTC room signalling: joining fetches the room members and builds a
 * RongRTCRoom from their published stream lists, and leaving exits the room. Between a successful
 * join and a successful leave, a timer pings the room every ten seconds. Four failed pings in a
 * row, with no success between them, report an exceptional quit to CenterManager and stop the
 * timer. Results go to the caller's callbacks, and every IM error is mapped to RongRTCCodeIMError.
 */
package cn.rongcloud.rtc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.stream.remote.RongRTCDataInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongIMSignalWrapper {
    private static final String TAG = "RongIMSignalWrapper";
    /**
     * Ping delay and interval in milliseconds: the first ping goes out ten seconds after the join
     * succeeds.
     */
    private static final int PING_PERIOD = 10 * 1000;
    private RongRTCRoom rongRTCRoom;
    private String roomId;
    private RongRTCLocalUser localUser;
    private Timer pingTimer = new Timer();
    /**
     * Counts consecutive failed pings. A success, a new start or reaching the limit resets it.
     */
    private int pingFailedCount;


    public void sendJoinRoomMessage(final String roomId, final JoinRoomCallBack callBack) {
        FinLog.i(TAG, "sendJoinRoomMessage()");
        // Stored before the join request so that the ping task, which reads this field on each
        // tick, targets this room.
        this.roomId = roomId;
        localUser = CenterManager.getInstance().getLocalUser();
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomId, new IRongCallback.IRTCDataCallback() {
            @Override
            public void onSuccess(List<RTCUser> data, int viewerCount) {
                // Pinging starts as soon as the join succeeds, before the member list is parsed.
                startPing();
                Map<String, RongRTCRemoteUser> remoteUsers = new HashMap<>();
                if (data != null) {
                    for (RTCUser user : data) {
                        String id = user.getUid();
                        // An entry with the local user's id is skipped, so only other members
                        // become remote users.
                        if (localUser.getUserId().equals(id)) {
                            continue;
                        }
                        // Each member's stream list is read from the "uris" key of its data map.
                        // parseRemoteUsers handles a null or empty value.
                        String json = user.getData().get("uris");
                        FinLog.i(TAG, "json = " + json);
                        RongRTCRemoteUser rongRTCUser = parseRemoteUsers(id, json);
                        remoteUsers.put(id, rongRTCUser);
                    }
                }
                // The room is built even when data is null, with an empty remote-user map.
                rongRTCRoom = new RongRTCRoom(roomId, localUser, remoteUsers);
                if (callBack != null) {
                    FinLog.i(TAG, "getRTCUserData success remoteUsers size : " + rongRTCRoom.getRemoteUsers().size());
                    callBack.onSuccess(rongRTCRoom);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
                FinLog.e(TAG, "getRTCUserData onError RongIMClient.ErrorCode: " + code);
                if (callBack != null) {
                    // The IM error code is logged, but the callback receives only the generic IM
                    // error.
                    callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                }
            }
        });
    }

    /**
     * Parses the "uris" JSON array of stream objects (msid, mediaType, uri, tag, state). If a key
     * is missing or malformed, parsing stops and the user is returned with only the streams read
     * before it; a member without "uris" data has published nothing and has no streams.
     */
    private RongRTCRemoteUser parseRemoteUsers(String id, String json) {
        RongRTCRemoteUser rongRTCRemoteUser = new RongRTCRemoteUser(id, null);
        if (TextUtils.isEmpty(json)) {
            return rongRTCRemoteUser;
        }
        JSONArray streamInfoArray;
        try {
            streamInfoArray = new JSONArray(json);
            for (int j = 0; j < streamInfoArray.length(); j++) {
                JSONObject object = (JSONObject) streamInfoArray.get(j);
                String msid = object.getString("msid");
                int mediaType = object.getInt("mediaType");
                String uri = object.getString("uri");
                String tag = object.getString("tag");
                ResourceState state = ResourceState.valueOf(object.getInt("state"));
                MediaType type = MediaType.getMediaType(mediaType);
                // Every type other than APPLICATION, whatever getMediaType returned, becomes a
                // RongRTCAVInputStream.
                if (type == MediaType.APPLICATION) {
                    RongRTCDataInputStream inputStream = new RongRTCDataInputStream(msid, MediaType.APPLICATION, uri, tag, id, state);
                    rongRTCRemoteUser.addDataStream(inputStream);
                } else {
                    RongRTCAVInputStream inputStream = new RongRTCAVInputStream(msid, type, uri, tag, id, state);
                    rongRTCRemoteUser.addAVStream(inputStream);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rongRTCRemoteUser;
    }


    /**
     * Pinging and the stored roomId are cleared only when the exit succeeds. On failure the timer
     * keeps running.
     */
    public void sendLeaveRoomMessage(String roomId, final RongRTCResultCallBack callBack) {
        IMLibRTCClient.getInstance().exitRTCRoom(roomId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                FinLog.d(TAG, "exitRTCRoom success ");
                // With roomId null, a tick that is already running skips sending the ping.
                RongIMSignalWrapper.this.roomId = null;
                stopPing();
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                FinLog.d(TAG, "exitRTCRoom error = " + errorCode.getValue());
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                }
            }
        });
    }


    /**
     * Delegates to the IM client's current user id.
     */
    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }


    /**
     * A cancelled Timer cannot schedule again, so every start replaces it. This also drops the
     * timer created at field init. The failure count starts again for the new room.
     */
    private void startPing() {
        pingFailedCount = 0;
        if (pingTimer == null) {
            pingTimer = new Timer();
        } else {
            pingTimer.cancel();
            pingTimer = new Timer();
        }
        // Fixed-delay schedule on the timer's own thread: the first run comes after PING_PERIOD,
        // and each later run comes PING_PERIOD after the previous one ends.
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A cleared roomId turns the tick into a no-op while the timer stays alive.
                if (!TextUtils.isEmpty(roomId)) {
                    IMLibRTCClient.getInstance().sendRTCPing(roomId, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            pingFailedCount = 0;
                            FinLog.i(TAG, "sendRTCPing() success ");
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // Example: pings failing at 10, 20, 30 and 40 seconds raise the count
                            // to 4, which triggers the exceptional quit and stops the timer. A
                            // success at 30 seconds would reset the count to 0 instead.
                            pingFailedCount++;
                            if (pingFailedCount >= 4) {
                                pingFailedCount = 0;
                                CenterManager.getInstance().onExceptionalquit();
                                stopPing();
                            }
                            // Logged on every failure, including the one that triggers the quit.
                            FinLog.i(TAG, "sendRTCPing() error =  " + errorCode + " , netWorkAvailable = " + isNetWorkAvailable()
                                    + " ,IM connectionStatus = " + RongIMClient.getInstance().getCurrentConnectionStatus());
                        }
                    });
                }
            }
        }, PING_PERIOD, PING_PERIOD);
    }

    /**
     * Returns false when there is no active network. Only the connection is checked, not
     * availability.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }

    /**
     * Nulling the field lets startPing create a fresh timer next time. Calling this again does
     * nothing.
     */
    private void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }
}
