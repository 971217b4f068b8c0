/*
 * Talks to a media server over HTTP through one shared client instance. An SDP offer is posted
 * along with the room's subscribed remote streams, and the server's answer and publish list come
 * back through an ExchangeSDPCallback. A separate request tells the server the client is leaving a
 * room. The RTC token and media server address are read lazily from the IM library's VoIP info and
 * cached until release clears them, with a settable default URL as the fallback server. When the
 * server rejects a token, the client fetches a new one through the IM library and resends the same
 * offer once.
 */
package cn.rongcloud.rtc.media;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongMediaSignalClient {

    private static String TAG = "RongMediaSignalClient";
    private static String CLIENT_VERSION = "1";
    /**
     * Fallback server address, used by parseVoIPInfo when the VoIP info is empty or names no
     * server. Replacing it only affects later lookups, because an already cached mediaServer is
     * kept until release.
     */
    private static String RONG_RTC_MEDIA_SERVER_URL = "https://msqa.example";
    private static String EXCHANGE_SDP = "/exchange";
    private static String EXIT = "/exit";

    /**
     * Eagerly created single instance, so every caller shares its cached token, server address and
     * retry counter.
     */
    private static RongMediaSignalClient instance = new RongMediaSignalClient();
    private String rtcToken;
    private String mediaServer;
    /**
     * Filled from the same callEngine entry as the token and server address.
     */
    private int maxStreamCount;

    public static RongMediaSignalClient getInstance(){
        return instance;
    }

    /**
     * Returns without calling the callback when the room is null. Otherwise it posts a body of the
     * form {sdp:{type,sdp}, subscribeList, token} to the server's exchange path and reports the
     * outcome later from the HTTP client's callback.
     */
    public void sendSDPOffer(final RongRTCRoom rongRTCRoom, final SessionDescription sessionDescription,
                             final ExchangeSDPCallback callback){
        if (rongRTCRoom == null)
            return;

        JSONObject exchangeSDP = new JSONObject();

        try{
            JSONObject sdpJson = new JSONObject();
            // The enum name is lowercased, so OFFER is sent as "offer", the same strings the
            // response parsing below expects.
            sdpJson.put("type", sessionDescription.type.name().toLowerCase());
            sdpJson.put("sdp", sessionDescription.description);
            exchangeSDP.put("sdp",sdpJson);

            exchangeSDP.put("subscribeList", parseSubscribeList(rongRTCRoom));
            // The first lazy getter to find an empty field runs parseVoIPInfo, which usually fills
            // both the token and the server. The later getMediaServer call is then normally a
            // cached read.
            exchangeSDP.put("token", getRtcToken());

            FinLog.d(TAG, "sendSDPOffer sdpInfo: " + exchangeSDP);

        }catch (JSONException e){
            e.printStackTrace();
            if (callback != null){
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }

        String url = getMediaServer() + EXCHANGE_SDP;

        // Besides the body, the token is sent as a header, together with the app key and room id.
        // quit builds the same header set.
        Request request = new Request.Builder()
                .url(url)
                .method("POST")
                .header("clientVersion", CLIENT_VERSION)
                .header("App-Key", CenterManager.getInstance().getAppKey())
                .header("Token", getRtcToken())
                .header("RoomId", rongRTCRoom.getRoomId())
                .body(exchangeSDP.toString())
                .build();

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.getString("resultCode");
                    // "10000" is success and "41001" a rejected token; any other result code fails
                    // with the matching RTCErrorCode, or UNKNOWN_ERROR.
                    if (resultCode.equals("10000")){
                        FinLog.d(TAG, "sendSDPOffer success");
                        retry = 0;
                        JSONObject sdp = jsonObject.getJSONObject("sdp");
                        String parseSdp = sdp.getString("sdp");
                        String type = sdp.getString("type");
                        // Starts as ANSWER, so an empty or unrecognised type string keeps ANSWER
                        // and only "offer" switches it.
                        SessionDescription.Type descriptionType = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(type)) {
                            if(type.equals("answer")) {
                                descriptionType = SessionDescription.Type.ANSWER;
                            } else if(type.equals("offer")) {
                                descriptionType = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription sessionDescription = new SessionDescription(descriptionType, parseSdp);

                        // getJSONArray throws when publishList is absent, and that lands in the
                        // catch below as a parameter error even though resultCode was "10000".
                        JSONArray publishList = jsonObject.getJSONArray("publishList");

                        List<MediaResourceInfo> publishMediaInfoList = parsePublishList(publishList);

                        if (callback != null){
                            callback.onSuccess(sessionDescription, publishMediaInfoList);
                        }
                    }
                    else if (resultCode.equals("41001")){
                        // Token rejected: fetch a new one and retry once
                        if(retry > 0){
                            if (callback != null){
                                callback.onFailed(RTCErrorCode.RongRTCTokenError);
                            }
                            retry = 0;
                            return;
                        }
                        // The counter is raised before the asynchronous token fetch. If the resent
                        // offer also gets 41001, it finds retry > 0 and fails instead of looping.
                        retry ++;
                        IMLibRTCClient.getInstance().getRTCToken(new RongIMClient.ResultCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                // Overwrites the cached token directly. The resend reads it
                                // through getRtcToken, which skips parseVoIPInfo because the value
                                // is non-empty.
                                rtcToken = s;
                                sendSDPOffer(rongRTCRoom, sessionDescription, callback);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                retry = 0;
                                FinLog.d(TAG, "getRTCToken: " + errorCode);
                                if (callback != null){
                                    callback.onFailed(RTCErrorCode.RongRTCTokenError);
                                }
                            }
                        });
                    }
                    else if (callback != null){
                        // optInt parses the code string as a number; a non-numeric code falls back
                        // to -1 before the lookup.
                        callback.onFailed(RTCErrorCode.valueOf(jsonObject.optInt("resultCode", -1)));
                    }
                }catch (JSONException e){
                    FinLog.d(TAG, "sendSDPOffer JSONException exception: " + e);
                    if (callback != null){
                        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                    }
                }

            }

            @Override
            public void onFailure(int errorCode) {
                FinLog.e(TAG, "sendSDPOffer onFailure errorCode: " + errorCode);

                if (callback != null){
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }

            @Override
            public void onError(IOException exception) {
                FinLog.e(TAG, "sendSDPOffer onError exception: " + exception);
                if (callback != null){
                    callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                }
            }
        });
    }

    /**
     * Counts token refreshes on the shared instance: 0 means the next 41001 may refresh, 1 means
     * it fails. A successful exchange sets it back to 0.
     */
    private int retry = 0;

    /**
     * Collects every remote stream in the SUBSCRIBING or SUBSCRIBED state, across all remote
     * users, as {uri, simulcast} objects. Streams in other states are left out, so a room with
     * none yields an empty array.
     */
    private JSONArray parseSubscribeList(RongRTCRoom rongRTCRoom){
        JSONArray jsonArray = new JSONArray();
        Map<String, RongRTCRemoteUser> remoteUserMap = rongRTCRoom.getRemoteUsers();

        for(RongRTCRemoteUser remoteUser: remoteUserMap.values()){
            List<RongRTCAVInputStream> remoteStreams = remoteUser.getRemoteAVStreams();
            for (RongRTCAVInputStream remoteStream : remoteStreams) {
                if (remoteStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING) ||
                        remoteStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                    try {
                        JSONObject remoteJson = new JSONObject();
                        remoteJson.put("uri", remoteStream.getMediaUrl());
                        // A simulcast flag of "1" is sent as 1 and any other value as 2; for
                        // example, "0" becomes 2.
                        if (remoteStream.getSimulcast().equals("1")){
                            remoteJson.put("simulcast", 1);
                        }else{
                            remoteJson.put("simulcast", 2);
                        }
                        jsonArray.put(remoteJson);
                    } catch (JSONException ignored) { }
                }
            }
        }
        Log.i(TAG,"parseSubscribeList () SubscribeList : " + jsonArray.toString());
        return jsonArray;
    }

    /**
     * Turns each publishList element into a MediaResourceInfo. An element whose parsing throws
     * JSONException is logged and skipped, so a three-element array with one bad entry yields two
     * results.
     */
    private List<MediaResourceInfo> parsePublishList(JSONArray jsonArray){
        List<MediaResourceInfo> publishMediaInfoList = null;
        if (jsonArray != null){
            publishMediaInfoList = new ArrayList<>();
            for (int i=0 ; i<jsonArray.length(); i++){
                try {
                    JSONObject publishItem = (JSONObject) jsonArray.get(i);
                    MediaResourceInfo publishMediaInfo = new MediaResourceInfo(publishItem);
                    publishMediaInfoList.add(publishMediaInfo);
                }catch (JSONException e){
                    FinLog.i(TAG, "e.getMessage() = " + e.getMessage());
                }
            }
        }

        FinLog.i(TAG, "parsePublishList size: " + publishMediaInfoList.size());
        return publishMediaInfoList;
    }

    /**
     * Posts only the token to the exit path for the given room. A result code other than "10000",
     * an unparsable body, an HTTP failure and an I/O error all report RongRTCCodeHttpError. The
     * cached token and server are not cleared here; release does that.
     */
    public void quit(String roomId, final QuitCallback callback){
        JSONObject quitInfo = new JSONObject();

        try {
            quitInfo.put("token", getRtcToken());
        }catch (JSONException e){
            e.printStackTrace();
            if (callback != null){
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }

        String url = getMediaServer() + EXIT;

        Request request = new Request.Builder()
                .url(url)
                .method("POST")
                .header("clientVersion", CLIENT_VERSION)
                .header("App-Key", CenterManager.getInstance().getAppKey())
                .header("Token", getRtcToken())
                .header("RoomId", roomId)
                .body(quitInfo.toString())
                .build();

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {

            @Override
            public void onResponse(String result) {
                // Declared outside the try, but it is only read inside it.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("10000")){
                        if (callback != null){
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null){
                            callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                        }
                    }
                } catch (JSONException e) {
                    if (callback != null){
                        callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (callback != null){
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }

            @Override
            public void onError(IOException exception) {
                if (callback != null){
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }
        });
    }

    /**
     * Static, so it changes the fallback for every later parseVoIPInfo call on the shared
     * instance, not the cached server.
     */
    public static void setMediaServerUrl(String url){
        RONG_RTC_MEDIA_SERVER_URL = url;
    }


    /**
     * Returns null if the VoIP info is empty or has no callEngine entries, since parseVoIPInfo
     * then leaves the token untouched.
     */
    private String getRtcToken(){
        if(TextUtils.isEmpty(rtcToken)){
            parseVoIPInfo();
        }
        return rtcToken;
    }

    /**
     * After parseVoIPInfo runs, this is never empty, because the fallback URL fills any gap.
     */
    private String getMediaServer() {
        if(TextUtils.isEmpty(mediaServer)){
            parseVoIPInfo();
        }
        return mediaServer;
    }

    /**
     * Takes the first callEngine entry of the VoIP info JSON. When the info is empty, only
     * mediaServer is set (to the fallback) and the token keeps its previous value. Fields are
     * assigned one by one, so a JSONException partway through, such as a missing maxStreamCount,
     * keeps whatever token and server were already read.
     */
    private void parseVoIPInfo() {
        String VoIPInfo = IMLibRTCClient.getInstance().getVoIPInfo();
        if(TextUtils.isEmpty(VoIPInfo)){
            mediaServer = RONG_RTC_MEDIA_SERVER_URL;
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(VoIPInfo);
            JSONArray callEngine = jsonObject.getJSONArray("callEngine");
            // An empty callEngine array leaves every field unchanged apart from the server
            // fallback below.
            if(callEngine.length() > 0){
                JSONObject callEngineObj = (JSONObject) callEngine.get(0);
                rtcToken = callEngineObj.getString("rtcToken");
                mediaServer = callEngineObj.getString("mediaServer");
                maxStreamCount = callEngineObj.getInt("maxStreamCount");
            }
        } catch (JSONException e) {
            RLog.d(TAG, "parseVoIPInfo error");
        }
        // Also covers the case where parsing failed before any server address was read.
        if(TextUtils.isEmpty(mediaServer)){
            mediaServer = RONG_RTC_MEDIA_SERVER_URL;
        }
    }

    /**
     * Clearing both fields makes the next request reread the VoIP info. maxStreamCount and the
     * retry counter keep their values.
     */
    public void release() {
        rtcToken = null;
        mediaServer = null;
    }
}
