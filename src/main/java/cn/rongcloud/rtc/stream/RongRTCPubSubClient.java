/*
 * Publishes and unpublishes local audio and video, subscribes and unsubscribes remote streams, and
 * recovers the media connection, all through one lazily created shared instance. Most operations
 * are wrapped in a Task queued on MediaServerRTCManager. Each task adds or removes tracks on the
 * shared connection client, then renegotiates with exchangeRemoteSDP. Publish and unpublish then
 * write the resulting resource list into room data through IMLibRTCClient, and each path that ends
 * a task calls taskDone. init must run first to create the connection client, and publishing needs
 * setRoomId and setLocalUser as well.
 */
package cn.rongcloud.rtc.stream;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.media.sdp.Task;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCDataOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.stream.remote.RongRTCDataInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RongRTCPubSubClient {

    private static final String TAG = "RongRTCPubSubClient";

    /**
     * Key under which the JSON array built by parsePublishData is written to room data by
     * rtcPutInnerDatum. It is shared by publish, unpublish and modify, so each of them overwrites
     * the same entry.
     */
    static String PUBLISH_RESOURCE_DATA_KEY = "uris";

    /**
     * Shared instance created on first use by getInstance; the constructor is private, so this is
     * the only way to obtain one.
     */
    private static RongRTCPubSubClient instance;
    /**
     * Written only by the reconnect flow: cleared when a reconnect task starts running and set
     * again when its SDP exchange succeeds.
     */
    private boolean isConnected;
    String roomId;
    private String userId;
    private RongRTCLocalUser localUser;
    private boolean isIceConnected = false;
    /**
     * Last state passed to onNetStateChanged, kept so that a repeated report of the same state
     * does not start another reconnect.
     */
    private NetState netState;
    /**
     * True only while release is inside close(). A reconnect task that runs during that window
     * ends at once instead of renegotiating a connection being torn down.
     */
    private boolean isClosing = false;
    private RongRTCVideoView localViewView;
    /**
     * Created by init and null before it. The queued tasks check for null, except publish, and the
     * other public methods guard before using it.
     */
    RongRTCConnectionClient rongRTCConnectionClient;
    /**
     * When true, publishResource also attaches the low-resolution stream from
     * RongRTCLocalSourceManager to the connection, before the main stream.
     */
    boolean isSupportTinyStream = false;

    /**
     * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each building one.
     */
    public static RongRTCPubSubClient getInstance() {
        if (instance == null) {
            synchronized (RongRTCPubSubClient.class) {
                if (instance == null) {
                    instance = new RongRTCPubSubClient();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new connection client bound to this user id and replaces any earlier one.
     * Of the connection events, only the ICE disconnect and the added video track are acted on
     * here.
     */
    public void init(String userId) {
        this.userId = userId;

        rongRTCConnectionClient = new RongRTCConnectionClient(userId, new RongRTCConnectionEvents() {
            @Override
            public void onRongRTCConnectionStatsReady(String userId, StatsReport[] reports) {

            }

            @Override
            public void onIceConnected(String userId) {
            }

            @Override
            public void onIceDisconnected(String userId) {
                // Losing ICE does not fail anything directly; it queues a reconnect task that
                // renegotiates through the same task queue as publish and subscribe.
                startReconnected();
            }

            @Override
            public void onRongRTCConnectionClosed(String userId) {
            }

            @Override
            public void onRongRTCConnectionError(String userId, String description) {
            }

            @Override
            public void onVideoTackAdded(String userId, String tag, MediaType mediaType, VideoTrack videoTrack) {
                FinLog.i(TAG, "onVideoTackAdded() userID: " + userId + " tag:  tag: " + mediaType + " videoTrack: " + videoTrack);
                // Remote video tracks are handed to CenterManager together with the sending user
                // id, tag and media type, so it can link the track to that user's stream.
                CenterManager.getInstance().onTrackAdd(userId, tag, mediaType, videoTrack);
            }

            @Override
            public void onIceCandidate(String userID, IceCandidate iceCandidate) {

            }

            @Override
            public void onIceCandidatesRemoved(String userID, IceCandidate[] iceCandidates) {

            }
        });

    }

    private RongRTCPubSubClient() {
    }


    /**
     * Serializes each resource through its getJsonObject into one JSON array string. A null list
     * yields the empty string, while an empty list yields "[]".
     */
    final String parsePublishData(List<MediaResourceInfo> mediaResourceInfoList) {
        String requestData = "";
        if (mediaResourceInfoList != null) {
            JSONArray sdpArr = new JSONArray();
            for (MediaResourceInfo mediaResourceInfo : mediaResourceInfoList) {
                sdpArr.put(mediaResourceInfo.getJsonObject());
            }
            requestData = sdpArr.toString();
        }
        return requestData;
    }

    /**
     * Checks the stream list at once and rejects an empty or invalid list without queuing
     * anything. The real work runs later, when the queued task reaches its turn. The data stream
     * list is not read.
     */
    public void publishResource(final List<RongRTCAVOutputStream> localAvStreams, final List<RongRTCDataOutputStream> dataOutPutStreams, final RongRTCResultUICallBack callBack) {

        if (localAvStreams == null || localAvStreams.size() == 0) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // At most one audio and one video stream can be published at once
        if (localAvStreams.size() > 2 || (localAvStreams.size() == 2 && localAvStreams.get(0).getMediaType() == localAvStreams.get(1).getMediaType())) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // The callbacks below are invoked from whatever context the queue and the SDP exchange
        // call back on, not from the caller of publishResource.
        Task publishTask = new Task() {
            @Override
            public void run() {
                FinLog.i(TAG, "publishResource()");
                // Streams are fetched when the task runs, not when publish is called. With no main
                // stream, the task fails with RongRTCCodeInitError.
                MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream tinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();
                if (mediaStream == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }
                // An AUDIO entry always adds the audio track. A VIDEO entry adds the video track,
                // plus the tiny video track when a tiny stream exists, only if a video track is
                // present. For example, [AUDIO, VIDEO] with no camera adds just the audio track.
                for (RongRTCAVOutputStream localAvStream : localAvStreams) {
                    if (localAvStream.getMediaType() == MediaType.AUDIO) {
                        mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getAudioTrack());
                    } else if (localAvStream.getMediaType() == MediaType.VIDEO && RongRTCLocalSourceManager.getInstance().getVideoTrack() != null) {
                        // Without a camera there is no video track, and only the audio goes out.
                        mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
                        if (tinyMediaStream != null) {
                            tinyMediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getTinyVideoTrack());
                        }
                    }
                }

                // The tiny stream is attached before the main stream, and only when tiny streams
                // are enabled and one exists. If it cannot be added, the task fails before the
                // main stream is touched.
                if (isSupportTinyStream && tinyMediaStream != null && !rongRTCConnectionClient.addStream(tinyMediaStream)) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }

                if (!rongRTCConnectionClient.addStream(mediaStream)) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }


                // After renegotiation the server side returns the list of resources now carried by
                // the connection. That list, not the caller's stream list, drives both the local
                // stream update and what is written to room data.
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaResources) {
                        FinLog.i(TAG, "exchangeRemoteSDP success");

                        // Runs before the list is serialized, so the ids, URLs, tags and
                        // mute-based resource states it sets on these same MediaResourceInfo
                        // objects are in place when the JSON and the message are built. It throws
                        // if no local user was set.
                        initLocalUserMedia(mediaResources);

                        final String publish = parsePublishData(mediaResources);
                        PublishResourceMessage publishResourceMessage = new PublishResourceMessage(mediaResources);
                        // The encoded message bytes are turned into a String with the platform
                        // default charset and sent alongside the JSON as the original message
                        // data.
                        final String originalData = new String(publishResourceMessage.encode());

                        FinLog.i(TAG, "publish = " + publish);
                        // Both outcomes of the room data write end the task. Any IM error is
                        // reported as RongRTCCodeIMError, so the IM error code itself does not
                        // reach the caller.
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, 2,
                                PUBLISH_RESOURCE_DATA_KEY, publish, "RCRTC:PublishResource", originalData, new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        if (callBack != null) {
                                            callBack.onSuccess();
                                        }
                                        taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        if (callBack != null) {
                                            callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                                        }
                                        taskDone();
                                    }
                                });

                    }

                    @Override
                    public void onFailed(RTCErrorCode code) {
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + code);
                        if (callBack != null) {
                            callBack.onFailed(code);
                        }
                        taskDone();
                    }
                });
            }
        };
        MediaServerRTCManager.getInstance().offerTask(publishTask);
    }

    /**
     * Mirrors publishResource: it removes tracks from the local stream, renegotiates, and writes
     * the remaining resources to room data. An empty list is rejected before anything is queued,
     * and the data stream list is not read.
     */
    public void unPublishResource(final List<RongRTCAVOutputStream> localAvStreams, final List<RongRTCDataOutputStream> dataOutPutStreams, final RongRTCResultUICallBack callBack) {

        FinLog.i(TAG, "unPublishResource()");

        if (localAvStreams == null || localAvStreams.size() == 0) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        final Task unPublishResource = new Task() {
            @Override
            public void run() {
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }
                MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream tinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();
                if (mediaStream == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }
                for (RongRTCAVOutputStream localAvStream : localAvStreams) {
                    // For video, only the first video track is removed from the main stream, and
                    // the whole tiny stream is detached from the connection. The main stream stays
                    // attached, so renegotiation drops just the removed track.
                    if (localAvStream.getMediaType() == MediaType.VIDEO) {
                        if (mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                            mediaStream.removeTrack(mediaStream.videoTracks.get(0));
                        }
                        // A failed tiny stream removal ends the task at once, leaving any tracks
                        // already removed earlier in this loop off the main stream.
                        if (rongRTCConnectionClient != null && !rongRTCConnectionClient.removeStream(tinyMediaStream)) {
                            if (callBack != null) {
                                callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                            }
                            taskDone();
                            return;
                        }

                    } else if (localAvStream.getMediaType() == MediaType.AUDIO) {
                        if (mediaStream.audioTracks != null && mediaStream.audioTracks.size() > 0) {
                            mediaStream.removeTrack(mediaStream.audioTracks.get(0));
                        }
                    }
                }

                // The unpublish message lists what the caller asked to remove. The JSON written
                // under the data key comes from the exchange result, which is what remains
                // published.
                final List<MediaResourceInfo> unPublishResources = new ArrayList<>();
                for (RongRTCAVOutputStream localAvStream : localAvStreams) {
                    MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(localAvStream);
                    unPublishResources.add(mediaResourceInfo);
                }

                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaResources) {
                        String publish = parsePublishData(mediaResources);
                        UnPublishResourceMessage unPublishResourceMessage = new UnPublishResourceMessage(unPublishResources);
                        String originalData = new String(unPublishResourceMessage.encode());
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, 1,
                                PUBLISH_RESOURCE_DATA_KEY, publish, "RCRTC:UnpublishResource", originalData, new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        if (callBack != null) {
                                            callBack.onSuccess();
                                        }
                                        taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        if (callBack != null) {
                                            callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                                        }
                                        taskDone();
                                    }
                                });

                    }

                    @Override
                    public void onFailed(RTCErrorCode code) {
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + code);
                        if (callBack != null) {
                            callBack.onFailed(code);
                        }
                        taskDone();
                    }
                });

            }
        };
        MediaServerRTCManager.getInstance().offerTask(unPublishResource);
    }

    /**
     * Moves streams through states. INIT becomes SUBSCRIBING before the exchange, SUBSCRIBING
     * becomes SUBSCRIBED on success, and it falls back to INIT on failure. Streams in any other
     * state are renegotiated but their state is left as it was. The data stream list is not read.
     */
    public void subscribeResources(final List<RongRTCAVInputStream> inputStreams, List<RongRTCDataInputStream> dataInputStreams, final RongRTCResultUICallBack callBack) {
        if (inputStreams == null || inputStreams.size() == 0) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task subscribeTask = new Task() {
            @Override
            public void run() {
                // Captured when the task starts running, not when it is queued, so the logged
                // costTime covers only the SDP exchange.
                final long currentTime = System.currentTimeMillis();
                FinLog.i(TAG, "subscribeResources() run");
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }

                for (RongRTCAVInputStream inputStream : inputStreams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.INIT)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBING);
                    }
                    FinLog.i(TAG, "subscribeResources() inputStream.getMediaUrl(): " + inputStream.getMediaUrl() + " type: " + inputStream.getMediaType());
                }

                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaResources) {
                        long costTime = System.currentTimeMillis() - currentTime;
                        FinLog.i(TAG, "subscribeResources onSuccess() costTime = " + costTime);
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode rtcErrorCode) {
                        FinLog.e(TAG, "subscribeResources onFailed() errorCode: " + rtcErrorCode);
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }
                        if (callBack != null) {
                            callBack.onFailed(RTCErrorCode.UNKNOWN_ERROR);
                        }
                        taskDone();
                    }
                });
            }
        };
        MediaServerRTCManager.getInstance().offerTask(subscribeTask);

    }

    /**
     * Same state pattern as subscribing, in reverse. SUBSCRIBED becomes UNSUBSCRIBING, then INIT
     * on success or SUBSCRIBED again on failure, so a failed call leaves the stream as subscribed.
     */
    public void unSubscribeResources(final List<RongRTCAVInputStream> inputStreams, List<RongRTCDataInputStream> dataInputStreams, final RongRTCResultUICallBack callBack) {
        if (inputStreams == null || inputStreams.size() == 0) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task unSubscribeResources = new Task() {
            @Override
            public void run() {
                FinLog.i(TAG, "unSubscribeResources run()");
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                    }
                    taskDone();
                    return;
                }

                for (RongRTCAVInputStream inputStream : inputStreams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.UNSUBSCRIBING);
                    }
                }

                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaResources) {
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode rtcErrorCode) {
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }
                        if (callBack != null) {
                            callBack.onFailed(rtcErrorCode);
                        }
                        FinLog.e(TAG, "unSubscribeResources onFailed() errorCode: " + rtcErrorCode);
                        taskDone();
                    }
                });

            }
        };

        MediaServerRTCManager.getInstance().offerTask(unSubscribeResources);
    }

    /**
     * Runs directly on the caller's thread with no queued task or renegotiation. The full resource
     * list becomes the stored JSON and updates the local user, while only the changed resources go
     * into the ModifyResource message.
     */
    public void modifyResource(final List<MediaResourceInfo> mediaResourceInfoList, List<MediaResourceInfo> modifyResourceList, final RongRTCResultCallBack callback) {
        final String publish = parsePublishData(mediaResourceInfoList);
        FinLog.i(TAG, "setRTCUserData publish " + publish);
        initLocalUserMedia(mediaResourceInfoList);
        // The room id is read from CenterManager's current room into a local variable that shadows
        // the roomId field set by setRoomId.
        String roomId = CenterManager.getInstance().getRongRTCRoom().getRoomId();
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        ModifyResourceMessage modifyResourceMessage = new ModifyResourceMessage(modifyResourceList);
        String originalData = new String(modifyResourceMessage.encode());

        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, 1,
                PUBLISH_RESOURCE_DATA_KEY, publish, "RCRTC:ModifyResource", originalData, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        if (callback != null) {
                            // The IM error is turned into an RTCErrorCode by its numeric value,
                            // unlike the queued operations, which report a fixed IM error code.
                            callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                        }
                    }
                });
    }


    /**
     * Queued behind any pending publish or subscribe tasks. It is reached from the ICE disconnect
     * event and from network state changes.
     */
    private void startReconnected() {
        FinLog.i(TAG, "startReconnected()");
        Task reconnectTask = new Task() {
            @Override
            public void run() {
                isConnected = false;
                if (rongRTCConnectionClient == null || isClosing) {
                    taskDone();
                    return;
                }
                // The callback holds this task, so the task is marked done only once reconnection
                // succeeds or retrying stops, not when run returns.
                rongRTCConnectionClient.exchangeRemoteSDP(new ReconnectCallBack(this));
            }
        };

        MediaServerRTCManager.getInstance().offerTask(reconnectTask);
    }

    /**
     * Retries renegotiation with the same callback for as long as the connection client reports
     * itself available, with no limit and no delay between attempts. The task is finished on
     * success or when the connection is no longer available.
     */
    private class ReconnectCallBack implements RongRTCConnectionClient.ExchangSDPCallBack {

        private Task task;

        public ReconnectCallBack(Task task) {
            this.task = task;
        }

        @Override
        public void onSuccess(List<MediaResourceInfo> mediaResources) {
            FinLog.i(TAG, "reconnect success()");
            isConnected = true;
            task.taskDone();
        }

        @Override
        public void onFailed(RTCErrorCode rtcErrorCode) {
            FinLog.i(TAG, "reconnect errorCode: " + rtcErrorCode);
            // Keep retrying while the connection is still usable
            if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
                rongRTCConnectionClient.exchangeRemoteSDP(this);
            } else {
                task.taskDone();
            }
        }
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * Matches each server resource to the local user's output streams by media type and copies the
     * stream id, URI and tag onto them. It then sets DISABLED or NORMAL from the capture mute
     * flags on both objects. For example, resources [AUDIO, VIDEO] with only a VIDEO output stream
     * update that stream, while the AUDIO resource's state is left untouched.
     */
    final void initLocalUserMedia(List<MediaResourceInfo> mediaResourceInfoList) {
        if (localUser == null) {
            // Throws rather than reporting through a callback. This happens on the exchange
            // callback path of publish and directly inside modifyResource.
            throw new RuntimeException("initLocalUserMedia() local User is null !");
        }
        for (MediaResourceInfo mediaResourceInfo : mediaResourceInfoList) {
            for (RongRTCAVOutputStream outputStream : localUser.getLocalAvStreams()) {
                if (mediaResourceInfo.getType() == outputStream.getMediaType()) {
                    outputStream.setMediaId(mediaResourceInfo.getStreamId());
                    outputStream.setMediaType(mediaResourceInfo.getType());
                    outputStream.setMediaUrl(mediaResourceInfo.getUri());
                    outputStream.setTag(mediaResourceInfo.getTag());
                    if (mediaResourceInfo.getType().equals(MediaType.VIDEO)) {
                        if (RongRTCCapture.getInstance().isMuteVideo()) {
                            mediaResourceInfo.setResourceState(ResourceState.DISABLED);
                            outputStream.setResourceState(ResourceState.DISABLED);
                        } else {
                            mediaResourceInfo.setResourceState(ResourceState.NORMAL);
                            outputStream.setResourceState(ResourceState.NORMAL);
                        }
                    }
                    if (mediaResourceInfo.getType().equals(MediaType.AUDIO)) {
                        if (RongRTCCapture.getInstance().isMuteAudio()) {
                            mediaResourceInfo.setResourceState(ResourceState.DISABLED);
                            outputStream.setResourceState(ResourceState.DISABLED);
                        } else {
                            mediaResourceInfo.setResourceState(ResourceState.NORMAL);
                            outputStream.setResourceState(ResourceState.NORMAL);
                        }
                    }

                }
            }

        }
    }

    /**
     * isClosing is raised only around close() so a reconnect task running meanwhile exits early.
     * The early return stops a nested release call made while closing. The client reference is
     * kept after closing.
     */
    public void release() {
        if (isClosing) {
            return;
        }
        FinLog.i(TAG, "release rongRTCConnectionClient start");
        if (rongRTCConnectionClient != null) {
            isClosing = true;
            rongRTCConnectionClient.close();
        }
        isClosing = false;
        FinLog.i(TAG, "release rongRTCConnectionClient end");
    }

    public void setSupportTinyStream(boolean isSupportTinyStream) {
        this.isSupportTinyStream = isSupportTinyStream;
    }

    public void onNetStateChanged(NetState state) {
        FinLog.i(TAG, "onNetStateChanged state = " + state);
        // Reconnects only on an actual change to a state other than NONE, with a client present
        // and while in a room. Going from NONE to another state reconnects, reporting the same
        // state again does nothing, and dropping to NONE is only recorded.
        if (netState != state && state != NetState.NONE && rongRTCConnectionClient != null && CenterManager.getInstance().isInRoom()) {
            startReconnected();
        }
        // Recorded even when no reconnect is started, so the next call compares against the latest
        // reported state.
        netState = state;
    }

    public NetState getNetState() {
        return netState;
    }

    /**
     * Hands the remote track and renderer to the connection client. It does nothing before init
     * has created the client.
     */
    public void renderVideoTrack(VideoTrack remoteVideoTrack, VideoRenderer videoRenderer) {
        if (rongRTCConnectionClient != null) {
            rongRTCConnectionClient.renderVideoTrack(remoteVideoTrack, videoRenderer);
        }
    }
}
