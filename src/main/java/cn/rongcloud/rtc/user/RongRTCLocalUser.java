/*
 * Holds the local participant's outgoing streams and its room attributes. The constructor seeds
 * the stream list with the shared capture object as the video stream, followed by a new audio
 * stream. Publishing the defaults sends the whole list, while publishAVStream adds a non-default
 * stream to the list and publishes only that one. The attribute methods pass roomId and the given
 * key data to IMLibRTCClient and report any IM failure as RongRTCCodeIMError.
 */
package cn.rongcloud.rtc.user;

import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCDataOutputStream;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RongRTCLocalUser extends RongRTCUser {

    private static final String TAG = "RongRTCLocalUser";
    /**
     * Default video and audio come first, then each non-default stream passed to publishAVStream,
     * in call order.
     */
    private List<RongRTCAVOutputStream> localAvStreams;
    private List<RongRTCDataOutputStream> localDataStreams;
    private RongRTCAVOutputStream defaultVideoStream;
    private RongRTCAVOutputStream defaultAudioStream;
    private String roomId;

    public RongRTCLocalUser(String roomId, String userId, String extra) {
        super(userId, extra);
        this.roomId = roomId;
        localAvStreams = new ArrayList<>();
        defaultVideoStream = RongRTCCapture.getInstance();
        defaultAudioStream = new RongRTCAVOutputStream(MediaType.AUDIO);
        defaultVideoStream.setMediaType(MediaType.VIDEO);
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
    }

    @Override
    public void release() {
        // Releases every stream in the list, including the shared capture singleton.
        for (RongRTCAVOutputStream localStream : localAvStreams) {
            localStream.release();
        }
    }

    public List<RongRTCAVOutputStream> getLocalAvStreams() {
        return localAvStreams;
    }

    /**
     * Matches on mediaId alone; media type and object identity are not compared.
     */
    public boolean contains(RongRTCAVOutputStream resource) {
        for (RongRTCAVOutputStream localAvStream : localAvStreams) {
            String mediaId = localAvStream.getMediaId();
            if (resource.getMediaId().equals(mediaId)) {
                return true;
            }
        }
        return false;
    }

    public void publishDefaultAVStream(RongRTCResultUICallBack callBack) {
        FinLog.i(TAG, "publishDefaultAVStream()");
        // Publishes every stream in localAvStreams together with the data list in a single call.
        RongRTCPubSubClient.getInstance().publishResource(localAvStreams, localDataStreams, callBack);
    }

    public void unPublishDefaultAVStream(RongRTCResultUICallBack callback) {
        FinLog.i(TAG, "unPublishDefaultAVStream()");
        RongRTCPubSubClient.getInstance().unPublishResource(localAvStreams, localDataStreams, callback);
    }

    public void publishAVStream(RongRTCAVOutputStream mediaStream, RongRTCResultUICallBack callback) {
        // The defaults are compared by reference so they are never added to the list a second
        // time; any other stream is appended on each call without a duplicate check.
        if(mediaStream != defaultAudioStream && mediaStream != defaultVideoStream) {
            localAvStreams.add(mediaStream);
        }
        // A one-element list with null data streams publishes only the given stream.
        List<RongRTCAVOutputStream>  list = new ArrayList<>();
        list.add(mediaStream);
        RongRTCPubSubClient.getInstance().publishResource(list, null, callback);
    }

    public void unPublishAVStream(RongRTCAVOutputStream mediaStream, RongRTCResultUICallBack callback) {
        List<RongRTCAVOutputStream>  list = new ArrayList<>();
        // Only this stream is unpublished; it stays in localAvStreams.
        list.add(mediaStream);
        RongRTCPubSubClient.getInstance().unPublishResource(list, null, callback);
    }


    public void publishDateStream(RongRTCDataOutputStream resourceData, RongRTCResultUICallBack callBack) {

    }

    public void unpublishDataStream(RongRTCDataOutputStream resourceData, RongRTCResultUICallBack callBack) {

    }

    public void setAttributeValue(String key, String value, MessageContent content, final RongRTCResultCallBack callback) {
        // The content class must carry MessageTag; if it does not, getAnnotation returns null and
        // the next line throws a NullPointerException.
        MessageTag annotation = content.getClass().getAnnotation(MessageTag.class);
        String messageType = annotation.value();
        // The encoded bytes are turned into text with the platform default charset.
        String messageContent = new String(content.encode());
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, 2, key, value, messageType, messageContent, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // The IM error code is dropped, so callers always get RongRTCCodeIMError on
                // failure.
                callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        });
    }

    public void deleteAttributes(List<String> keys, MessageContent content, final RongRTCResultCallBack callback) {
        MessageTag annotation = content.getClass().getAnnotation(MessageTag.class);
        String messageType = annotation.value();
        String messageContent = new String(content.encode());
        // The array is sized to the list, so toArray fills it instead of allocating a new one.
        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, 2, keyArray, messageType, messageContent, new RongIMClient.OperationCallback() {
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

    public void getAttributes(List<String> keys, final RongRTCDataResultCallBack<Map<String, String>> callback) {
        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, 2, keyArray, new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> map, int completeValue) {
                // The map is passed on as received, and completeValue is ignored.
                callback.onSuccess(map);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        });
    }

    public RongRTCAVOutputStream getDefaultVideoStream() {
        return defaultVideoStream;
    }

    public RongRTCAVOutputStream getDefaultAudioStream() {
        return defaultAudioStream;
    }
}
