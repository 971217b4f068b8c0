/*
 * Holds the process-wide state of one audio/video session in a singleton: app key, token, user id,
 * current room, local user, config, external media senders and the app's listeners. init must run
 * first; it stores the context, installs a default config and starts the capture, session and
 * media-server helpers. joinRoom checks state and permission, prepares local sources and the
 * publish/subscribe client, then sends a join message whose success stores the room. Signalling
 * messages, track events and exceptional quits are posted to a main-thread handler, which updates
 * the room's remote users and streams and forwards each event to the one registered events
 * listener. quitRoom and failed joins go through releaseAll, which tears down all room-scoped
 * state.
 */
package cn.rongcloud.rtc;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.BuildInfo;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.connection.RongRTCVideoSender;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.media.QuitCallback;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.proxy.JoinRoomCallBack;
import cn.rongcloud.rtc.proxy.JoinRoomUICallBack;
import cn.rongcloud.rtc.proxy.RongIMSignalWrapper;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.proxy.RongRTCResultUICallBack;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCSystemUtils;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：
 * sdk中的代理类，核心管理类,app层需要使用的内容直接或者间接从该类中获取
 */
public class CenterManager {

    private static String TAG = CenterManager.class.getSimpleName();
    public static final String RONG_TAG = "RongCloudRTC";

    /**
     * Set by onLogin, but joinRoom overwrites it with the current user id reported by the IM
     * wrapper.
     */
    private String userId; //当前登录用户id
    /**
     * Cached by onLogin and only handed back through getToken.
     */
    private String token;
    private Context context; //sdk全局context


    /**
     * Bound to the main looper, so every runnable posted through it (messages, track events,
     * exceptional quit) runs on the main thread, one at a time.
     */
    private Handler uiHandler; //用于处理ui线程的消息

    private String appKey;
    /**
     * Created once in the constructor and used for the current user id and for the join and leave
     * messages.
     */
    private RongIMSignalWrapper IMSignalWrapper;

    /**
     * Assigned in joinRoom before the join is confirmed and cleared by releaseAll.
     */
    private String roomId; //加入房间成功后的房间号
    /**
     * Non-null only after a join succeeds and until the next releaseAll; joinRoom treats a
     * non-null value as already being in a room.
     */
    private RongRTCRoom rongRTCRoom;
    private RongRTCLocalUser localUser;
    /**
     * Installed with defaults by init; changeVideoSize and createVideoSender change this object in
     * place, and joinRoom, changeVideoSize and createVideoSender dereference it, so init must run
     * before them.
     */
    private RongRTCConfig rtcConfig;
    public boolean tinyStreamEnable = true;

    /**
     * True from a successful join until releaseAll.
     */
    private boolean isInRoom;
    private RongRTCVideoFrameListener rongRTCVideoFrameListener;
    /**
     * The two senders are created on demand and are not cleared by releaseAll, so they survive
     * across rooms.
     */
    private RongRTCVideoSender rongRTCVideoSender;
    private RongRTCAudioSender rongRTCAudioSender;
    /**
     * A single slot: registering a listener replaces any earlier one.
     */
    private RongRTCEventsListener mEventsListener;


    /**
     * Holder idiom: the JVM creates sInstance once, the first time init or getInstance touches the
     * holder class.
     */
    private static class SingletonHolder {
        static CenterManager sInstance = new CenterManager();
    }

    /**
     * Stores the token and user id only; nothing is sent and no room state changes.
     */
    public void onLogin(String userId, String token) {
        cacheToken(token);
        setUserId(userId);
    }

    private CenterManager() {
        uiHandler = new Handler(Looper.getMainLooper());
        IMSignalWrapper = new RongIMSignalWrapper();
    }

    public RongIMSignalWrapper getIMSignalWrapper() {
        return IMSignalWrapper;
    }

    /**
     * The steps run in order on the singleton: store context and app key, init the session manager
     * and capture with the application, install a default config, init the media-server manager,
     * then listen for connectivity broadcasts.
     */
    public static void init(Context application, String appKey) {
        RongRTCSystemUtils.closeAndroidPDialog();
        SingletonHolder.sInstance.initRTC(application, appKey);
        RongRTCSessionManager.getInstance().init(application);
        RongRTCCapture.getInstance().init(application);
        // This default replaces any config set earlier, so a custom config must be applied with
        // setRTCConfig after init.
        RongRTCConfig configDefault = new RongRTCConfig.Builder().build();
        SingletonHolder.sInstance.setRTCConfig(configDefault);

        MediaServerRTCManager.getInstance().init();
        application.getApplicationContext().registerReceiver(new NetworkConnectChangedReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    private void initRTC(Context application, String appkey) {
        this.context = application;
        this.appKey = appkey;
    }

    private void cacheToken(String token) {
        this.token = token;
    }

    public static CenterManager getInstance() {
        return SingletonHolder.sInstance;
    }

    public RongRTCRoom getRongRTCRoom() {
        return rongRTCRoom;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public RongRTCConfig getRTCConfig() {
        return this.rtcConfig;
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    public void setRTCConfig(RongRTCConfig config) {
        rtcConfig = config;
    }

    /**
     * Three checks run first (already joined, no IM user, no permission); each reports a failure
     * through the callback and leaves the state untouched. Everything after them is set up before
     * the asynchronous join message is sent.
     */
    public void joinRoom(final String roomId, final JoinRoomUICallBack joinRoomUICallBack) {
        //已经在某个房间，不能再次加入房间
        if (rongRTCRoom != null) {
            // Only a completed join counts here: rongRTCRoom is assigned in the success callback,
            // so it is still null while a join is pending.
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            return;
        }
        // The id comes from the IM connection, not from onLogin; a null or empty id means that
        // connection is not ready and the join fails with an init error.
        userId = IMSignalWrapper.getCurrentUserId();
        if (TextUtils.isEmpty(userId)) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
            return;
        }
        FinLog.e(TAG, "start joinRoom userId " + userId);
        if (!BuildInfo.checkSelfPermission()) {
            FinLog.e(TAG, "permission deny ！");
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinPermissionDeny);
            return;
        }
        this.roomId = roomId;
        // Local sources get the current config and the pub/sub client gets user id, tiny-stream
        // flag, room id and local user before the join message goes out, so they are ready once
        // the room exists.
        RongRTCLocalSourceManager.getInstance().init(context, rtcConfig);
        localUser = new RongRTCLocalUser(roomId, userId, null);
        RongRTCPubSubClient.getInstance().init(userId);
        //初始化推流设置
        RongRTCPubSubClient.getInstance().setSupportTinyStream(rtcConfig.isEnableTinyStream());
        RongRTCPubSubClient.getInstance().setRoomId(roomId);
        RongRTCPubSubClient.getInstance().setLocalUser(localUser);
        IMSignalWrapper.sendJoinRoomMessage(roomId, new JoinRoomCallBack() {
            @Override
            public void onSuccess(RongRTCRoom room) {
                // roomId here is the captured parameter, not the field.
                FinLog.e(TAG, "joinRoom onSuccess roomId " + roomId);
                // The room is stored and isInRoom set before the UI callback, so getRongRTCRoom
                // and isInRoom already answer correctly inside onSuccess.
                rongRTCRoom = room;
                isInRoom = true;
                joinRoomUICallBack.onSuccess(rongRTCRoom);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.i(TAG, "joinRoom Failed errorCode: " + errorCode);
                joinRoomUICallBack.onFailed(errorCode);
                // The caller is told of the failure first; releaseAll then undoes the local user,
                // pub/sub and source setup done above, and rongRTCRoom was never set.
                releaseAll();
            }

        });
    }

    /**
     * Local state is released first, whatever the network outcome, so after this call there is no
     * current room even if leaving fails. An empty or null roomId skips all signalling and reports
     * success.
     */
    public void quitRoom(final String roomId, final RongRTCResultUICallBack callback) {
        FinLog.i(TAG, "quitRoom roomId =  " + roomId);
        releaseAll();
        if (TextUtils.isEmpty(roomId)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // The media-server result does not matter: success and failure both go on to signalQuit,
        // so the IM leave message is always sent and the caller's callback reflects only that
        // step.
        RongMediaSignalClient.getInstance().quit(roomId, new QuitCallback() {
            @Override
            public void onSuccess() {
                FinLog.i(TAG, "media server quit rongRTCRoom success, roomId = " + roomId);
                signalQuit(roomId, callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.i(TAG, "media server quit rongRTCRoom error, errorCode = " + errorCode);
                signalQuit(roomId, callback);
            }
        });
    }

    private void signalQuit(final String roomId, final RongRTCResultUICallBack callback) {
        // The callback may be null; it is checked before each use, and the outcome is reported
        // before it is logged.
        IMSignalWrapper.sendLeaveRoomMessage(roomId, new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
                FinLog.i(TAG, "im server quit rongRTCRoom success, roomId = " + roomId);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
                FinLog.e(TAG, "im server quit error. errCode = " + errorCode);
            }
        });
    }

    /**
     * Clears the custom-rate flag and in-room flag, drops pending media-server tasks, releases the
     * local user and room when present, then the view, capture, pub/sub and local-source
     * singletons. Config, user id, token, senders and listeners are kept.
     */
    public void releaseAll() {
        FinLog.i(TAG, "releaseAll() start");
        RongRTCUtils.customRate = false;
        isInRoom = false;
        MediaServerRTCManager.getInstance().clearTask();
        if (localUser != null) {
            localUser.release();
        }
        if (rongRTCRoom != null) {
            rongRTCRoom.release();
        }
        RongRTCVideoViewManager.getInstance().release();
        RongRTCCapture.getInstance().stopCameraCapture();
        RongRTCPubSubClient.getInstance().release();
        RongRTCLocalSourceManager.getInstance().release();
        // Nulling these after their release lets the next joinRoom pass the already-joined check.
        localUser = null;
        rongRTCRoom = null;
        roomId = null;
        FinLog.i(TAG, "releaseAll() end");
    }

    /**
     * Each call builds a fresh view; this class keeps no reference to it.
     */
    public RongRTCVideoView createVideoView(Context context) {
        return new RongRTCVideoView(context);
    }

    /**
     * 动态切换视频格式
     *
     * @param videoProfile
     */
    public void changeVideoSize(RongRTCConfig.RongRTCVideoProfile videoProfile) {
        // Only width and height are compared, so a change of frame rate alone is ignored. For
        // example, switching from 640x480 at 15 fps to 640x480 at 30 fps returns here without
        // changing anything.
        if (null == videoProfile || (videoProfile.getVideoWidth() == rtcConfig.getVideoWidth() && videoProfile.getVideoHeight() == rtcConfig.getVideoHeight())) {
            FinLog.e(TAG, "videoProfile is null or is the same with previous settings");
            return;
        }
        rtcConfig.setVideoProfile(videoProfile);
        // The new profile is stored first, then capture is reformatted from it; height is passed
        // before width, then fps.
        RongRTCLocalSourceManager.getInstance().changeCaptureFormat(rtcConfig.getVideoProfile().getVideoHeight(), rtcConfig.getVideoProfile().getVideoWidth(), rtcConfig.getVideoProfile().getVideoFps());
        // The small stream is rebuilt after the capture format change so it follows the new size.
        RongRTCLocalSourceManager.getInstance().changeTinyVideoTrack();
    }

    public interface Callback {
        void onSuccess();

        void onError(int errorCode);
    }

    public String getUserId() {
        return userId;
    }


    public void registerEventsListener(RongRTCEventsListener rongRTCEventsListener) {
        // A null listener throws instead of being treated as unregistering; use
        // unRegisterEventListener for that.
        if (null == rongRTCEventsListener) {
            throw new RuntimeException("registerEventsListener can't be null !");
        }
        if (mEventsListener != rongRTCEventsListener) {
            mEventsListener = rongRTCEventsListener;
        }
    }

    public void unRegisterEventListener(RongRTCEventsListener rongRTCEventsListener) {
        if (null == rongRTCEventsListener) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        // Cleared only when the same instance is passed; passing a different listener leaves the
        // current one in place.
        if (mEventsListener == rongRTCEventsListener) {
            mEventsListener = null;
        }
    }

    /**
     * 注册视频流外部接入接口回调
     *
     * @param rongRTCVideoFrameListener
     */
    public void registerVideoFrameListener(RongRTCVideoFrameListener rongRTCVideoFrameListener) {
        // Same single-slot rule as the events listener: null throws, and a new listener replaces
        // the old one.
        if (null == rongRTCVideoFrameListener) {
            throw new RuntimeException("registerVideoFrameListener can't be null !");
        }
        if (this.rongRTCVideoFrameListener != rongRTCVideoFrameListener) {
            this.rongRTCVideoFrameListener = rongRTCVideoFrameListener;
        }
    }

    /**
     * 取消外部视频流接入监听
     *
     * @param rongRTCVideoFrameListener
     */
    public void unRegisterVideoFrameListener(RongRTCVideoFrameListener rongRTCVideoFrameListener) {
        if (null == rongRTCVideoFrameListener) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        // Identity comparison, so only the listener currently stored can remove itself.
        if (this.rongRTCVideoFrameListener == rongRTCVideoFrameListener) {
            this.rongRTCVideoFrameListener = null;
        }
    }


    /**
     * 开始录音
     *
     * @param path
     * @return
     */
    public int startAudioRecording(String path) {
        // Delegates to the local source manager and returns its result, or -1 when getInstance
        // returns null.
        if (null != RongRTCLocalSourceManager.getInstance()) {
            return RongRTCLocalSourceManager.getInstance().startAudioRecording(path);
        }
        return -1;
    }

    /**
     * 停止录音
     *
     * @return
     */
    public int stopAudioRecording() {
        // Same delegation and -1 fallback as startAudioRecording.
        if (null != RongRTCLocalSourceManager.getInstance()) {
            return RongRTCLocalSourceManager.getInstance().stopAudioRecording();
        }
        return -1;
    }

    /**
     * 创建视频外部接入接收类
     *
     * @param width
     * @param height
     * @param fps
     * @return
     */
    public RongRTCVideoSender createVideoSender(int width, int height, int fps) {
        // The first call's arguments build the sender; later calls return that same sender but
        // still overwrite the config. For example, after (640, 480, 15), a call with (1280, 720,
        // 0) keeps the sender at 640x480@15 while the config becomes 1280x720 with fps still 15.
        if (rongRTCVideoSender == null) {
            rongRTCVideoSender = new RongRTCVideoSender(width, height, fps);
        }
        rtcConfig.setVideoWidth(width);
        rtcConfig.setVideoHeight(height);
        // A zero fps keeps the configured frame rate rather than setting it to zero.
        if (0 != fps) {
            rtcConfig.setVideoFps(fps);
        }
        return rongRTCVideoSender;
    }

    /**
     * 获取视频sender
     */
    public RongRTCVideoSender getVideoSender() {
        return rongRTCVideoSender;
    }

    /**
     * 创建音频外部接入接收类
     *
     * @param rate
     * @param channel
     * @return
     */
    public RongRTCAudioSender createAudioSender(int rate, int channel) {
        // Later calls return the first sender and ignore their rate and channel arguments.
        if (rongRTCAudioSender == null) {
            rongRTCAudioSender = new RongRTCAudioSender(rate, channel);
        }
        return rongRTCAudioSender;
    }

    /**
     * 获取音频sender
     */
    public RongRTCAudioSender getAudioSender() {
        return rongRTCAudioSender;
    }


    /**
     * 获取外部接入的视频回调
     *
     * @return
     */
    public RongRTCVideoFrameListener getVideoFrameListener() {
        return rongRTCVideoFrameListener;
    }

    public Context getContext() {
        return context;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public void onReceivedMessage(final Message message) {
        // Posting moves handling onto the main thread, so room and remote-user changes happen in
        // order with the other posted events.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRTCMessage(message);
            }
        });
    }

    /**
     * Handles one signalling message: publish, user state, modify or unpublish, chosen by the
     * content type; any other type is ignored.
     */
    private void handleRTCMessage(Message message) {

        MessageContent messageContent = message.getContent();
        RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        String senderId = message.getSenderUserId();
        // With no current room every message is dropped.
        if (null == rongRTCRoom) {
            return;
        }
        String roomId = message.getTargetId();
        // Messages whose target is a different room are dropped.
        if (!roomId.equals(rongRTCRoom.getRoomId())) {
            return;
        }
        // Three paths: a known sender that re-publishes streams it already has, a known sender
        // with only new streams, and an unknown sender that first gets a remote-user object.
        if (messageContent instanceof PublishResourceMessage) {
            FinLog.i(TAG, "PublishResourceMessage ");
            RongRTCRemoteUser rongRTCRemoteUser = rongRTCRoom.getRemoteUser(senderId);
            final PublishResourceMessage publishResourceMessage = (PublishResourceMessage) messageContent;
            //进行预校验过滤
            final List<MediaResourceInfo> publishResourceList = publishResourceMessage.getPublishResource();
            if (publishResourceList == null) {
                FinLog.i(TAG, "publishResourceList is null !");
                return;
            }
            if (rongRTCRemoteUser != null) {
                // Returns the sender's existing streams whose media type and tag match a resource
                // in this message, i.e. streams being published again.
                List<RongRTCAVInputStream> needUnSubscribeStreams = filterExceptionalStreams(rongRTCRemoteUser, publishResourceList);
                //校验后，有过滤出异常流
                if (needUnSubscribeStreams != null && needUnSubscribeStreams.size() > 0) {
                    // The matching old streams are unsubscribed first. On success, matched streams
                    // are updated in place with the new id, uri and state, and only unmatched
                    // resources become new streams passed to the listener. For example, a user
                    // holding VIDEO "camera" who publishes VIDEO "camera" and AUDIO "mic" gets the
                    // camera stream refreshed and only the mic stream reported.
                    rongRTCRemoteUser.unSubscribeAVStream(needUnSubscribeStreams, new RongRTCResultUICallBack() {
                        @Override
                        public void onUiSuccess() {
                            List<RongRTCAVInputStream> publishResource = new ArrayList<>();
                            for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                                boolean isNeedReplace = true;
                                for (RongRTCAVInputStream avInputStream : rongRTCRemoteUser.getRemoteAVStreams()) {
                                    if (avInputStream.getMediaType() == mediaResourceInfo.getType()
                                            && mediaResourceInfo.getTag().equals(avInputStream.getTag())) {
                                        isNeedReplace = false;
                                        avInputStream.setMediaId(mediaResourceInfo.getStreamId());
                                        avInputStream.setMediaType(mediaResourceInfo.getType());
                                        avInputStream.setMediaUrl(mediaResourceInfo.getUri());
                                        avInputStream.setTag(mediaResourceInfo.getTag());
                                        avInputStream.setResourceState(mediaResourceInfo.getResourceState());
                                    }
                                }
                                if (isNeedReplace) {
                                    MediaType mediaType = mediaResourceInfo.getType();
                                    RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(mediaResourceInfo.getStreamId(), mediaType,
                                            mediaResourceInfo.getUri(), mediaResourceInfo.getTag(), senderId, mediaResourceInfo.getResourceState());
                                    publishResource.add(avInputStream);
                                    rongRTCRemoteUser.addAVStream(avInputStream);
                                }
                            }
                            FinLog.i(TAG, "PublishResourceMessage unsubscribeAVStream onSuccess eventsListener1 = " + mEventsListener);
                            if (mEventsListener != null) {
                                mEventsListener.onRemoteUserPublishResource(rongRTCRemoteUser, publishResource);
                            }
                        }

                        @Override
                        public void onUiFailed(RTCErrorCode errorCode) {
                            // On failure no stream is updated, added or reported.
                            FinLog.i(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                        }
                    });
                } else {
                    // No overlap: every published resource becomes a new stream on the user and is
                    // reported.
                    List<RongRTCAVInputStream> publishResource = new ArrayList<>();
                    for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                        MediaType mediaType = mediaResourceInfo.getType();
                        RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(mediaResourceInfo.getStreamId(), mediaType,
                                mediaResourceInfo.getUri(), mediaResourceInfo.getTag(), message.getSenderUserId(), mediaResourceInfo.getResourceState());
                        publishResource.add(avInputStream);
                        rongRTCRemoteUser.addAVStream(avInputStream);
                    }
                    if (mEventsListener != null) {
                        mEventsListener.onRemoteUserPublishResource(rongRTCRemoteUser, publishResource);
                    }
                }
            } else {
                //收到一个未知远端用户的流资源发布消息时，需要创建RongRTCRemoteUser,完成回调
                RongRTCRemoteUser newRemoteUser = new RongRTCRemoteUser(senderId, "");
                // The user is added to the room before its streams are built, so later messages
                // from this sender find it.
                rongRTCRoom.addRemoteUser(newRemoteUser);
                List<RongRTCAVInputStream> publishResource = new ArrayList<>();
                for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                    MediaType mediaType = mediaResourceInfo.getType();
                    RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(mediaResourceInfo.getStreamId(), mediaType,
                            mediaResourceInfo.getUri(), mediaResourceInfo.getTag(), message.getSenderUserId(), mediaResourceInfo.getResourceState());
                    newRemoteUser.addAVStream(avInputStream);
                    publishResource.add(avInputStream);
                }
                FinLog.i(TAG, "PublishResourceMessage unsubscribeAVStream onSuccess eventsListener2 = " + mEventsListener);
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(newRemoteUser, publishResource);
                }
            }

        } else if (messageContent instanceof RoomUserStateMessage) {
            FinLog.i(TAG, "RoomUserStateMessage ");
            RoomUserStateMessage userStateMessage = (RoomUserStateMessage) messageContent;
            List<UserState> userStates = userStateMessage.getUserStates();
            if (null == userStates) {
                return;
            }
            // Each entry is handled on its own; one message can carry joins, departures and
            // offline states for several users.
            for (UserState userState : userStates) {
                FinLog.d(TAG, "state :" + userState.getState() + " ,userId = " + userState.getUserId());
                UserState.State state = userState.getState();
                RongRTCRemoteUser rongRTCRemoteUser = rongRTCRoom.getRemoteUser(userState.getUserId());
                switch (state) {
                    case JOIN:
                        // The joined user is only passed to the listener and is not added to the
                        // room; it is added when its first publish message arrives through the
                        // unknown-sender path.
                        RongRTCRemoteUser remoteUser = new RongRTCRemoteUser(userState.getUserId(), "");
                        if (mEventsListener != null) {
                            mEventsListener.onUserJoined(remoteUser);
                        }
                        break;
                    case LEFT:
                        //移除远端用户
                        if (rongRTCRemoteUser != null) {
                            // The listener gets the user before it is released and removed from
                            // the room.
                            if (mEventsListener != null) {
                                mEventsListener.onUserLeft(rongRTCRemoteUser);
                            }
                            rongRTCRemoteUser.release();
                            rongRTCRoom.removeRemoteUser(rongRTCRemoteUser.getUserId());
                        }
                        break;
                    case OFFLINE:
                        // Offline only notifies; the user and its streams stay in the room.
                        if (mEventsListener != null && rongRTCRemoteUser != null) {
                            mEventsListener.onUserOffline(rongRTCRemoteUser);
                        }
                        break;
                }
            }


        } else if (messageContent instanceof ModifyResourceMessage) {
            //修改远端用户流属性，用户已存在房间
            RongRTCRemoteUser rongRTCRemoteUser = rongRTCRoom.getRemoteUser(senderId);
            // Modify messages from users not in the room are ignored.
            if (null == rongRTCRemoteUser) {
                return;
            }
            FinLog.i(TAG, "ModifyResourceMessage ");
            ModifyResourceMessage modifyResourceMessage = (ModifyResourceMessage) messageContent;
            List<RongRTCAVInputStream> streamList = new ArrayList<>();
            if (modifyResourceMessage.getModifyResource() != null) {
                for (MediaResourceInfo mediaResourceInfo : modifyResourceMessage.getModifyResource()) {
                    // Streams are looked up by uri, so resources without one are skipped.
                    if (TextUtils.isEmpty(mediaResourceInfo.getUri())) {
                        continue;
                    }
                    RongRTCAVInputStream avInputStream = rongRTCRemoteUser.getInputStream(mediaResourceInfo.getUri());
                    if (null != avInputStream) {
                        avInputStream.setResourceState(mediaResourceInfo.getResourceState());
                        streamList.add(avInputStream);
                        if (avInputStream.getMediaType() == MediaType.VIDEO) {
                            // The renderer is turned on only when the new state is NORMAL and off
                            // for any other state.
                            avInputStream.setVideoDisplayRenderer(mediaResourceInfo.getResourceState() == ResourceState.NORMAL);
                        }
                    }
                }
            }
            // The listener is called only with streams that were actually found and updated.
            if (mEventsListener != null && streamList.size() > 0) {
                mEventsListener.onRemoteUserModifyResource(rongRTCRemoteUser, streamList);
            }
        } else if (messageContent instanceof UnPublishResourceMessage) {

            FinLog.i(TAG, "UnPublishResourceMessage ");
            RongRTCRemoteUser rongRTCRemoteUser = rongRTCRoom.getRemoteUser(senderId);
            // Unpublish messages from users not in the room are ignored.
            if (rongRTCRemoteUser == null) {
                return;
            }
            UnPublishResourceMessage publishResourceMessage = (UnPublishResourceMessage) messageContent;
            List<RongRTCAVInputStream> avInputStreams = new ArrayList<>();
            if (publishResourceMessage.getUnPublishResource() != null) {
                for (MediaResourceInfo mediaResourceInfo : publishResourceMessage.getUnPublishResource()) {
                    // Resources whose uri matches no stream are skipped; matched streams are
                    // removed from the user before the listener is called.
                    RongRTCAVInputStream avInputStream = rongRTCRemoteUser.getInputStream(mediaResourceInfo.getUri());
                    if (avInputStream != null) {
                        avInputStreams.add(avInputStream);
                        rongRTCRemoteUser.removeAVStream(avInputStream);
                    }
                }
            }
            // The unsubscribe runs when at least one stream matched, and the listener is called
            // when one is registered.
            if (avInputStreams.size() > 0) {
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserUnPublishResource(rongRTCRemoteUser, avInputStreams);
                }
                // The unsubscribe outcome is only logged; the streams are already gone from the
                // user either way.
                rongRTCRemoteUser.unSubscribeAVStream(avInputStreams, new RongRTCResultUICallBack() {
                    @Override
                    public void onUiSuccess() {
                        FinLog.i(TAG, "unSubscribeResouce onUiSuccess()");
                    }

                    @Override
                    public void onUiFailed(RTCErrorCode errorCode) {
                        FinLog.i(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                    }
                });
            }
        }
    }

    /**
     * Pairs every published resource with every existing stream of the user, collecting streams
     * whose type and tag are equal. A null user, null or empty list, or a user without streams
     * gives an empty list.
     */
    private List<RongRTCAVInputStream> filterExceptionalStreams(RongRTCRemoteUser remoteUser, List<MediaResourceInfo> publishResourceList) {
        List<RongRTCAVInputStream> needUnSubscribeStreams = new ArrayList<>();
        if (null == remoteUser || null == publishResourceList || publishResourceList.size() <= 0) {
            return needUnSubscribeStreams;
        }
        List<RongRTCAVInputStream> remoteStreams = remoteUser.getRemoteAVStreams();
        if (null == remoteStreams) {
            return needUnSubscribeStreams;
        }
        for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
            for (RongRTCAVInputStream avInputStream : remoteStreams) {
                if (mediaResourceInfo.getType().equals(avInputStream.getMediaType())
                        && mediaResourceInfo.getTag().equals(avInputStream.getTag())) {
                    needUnSubscribeStreams.add(avInputStream);
                }
            }
        }
        return needUnSubscribeStreams;
    }

    /**
     * 设置媒体服务器地址
     *
     * @param mediaServerUrl
     */
    public void setMediaServerUrl(String mediaServerUrl) {

        // A static setter on the signal client, so it applies process-wide and not only to this
        // instance.
        RongMediaSignalClient.setMediaServerUrl(mediaServerUrl);
    }

    static {
        // Runs when CenterManager is first initialised, so the first use of the class loads the
        // native library.
        try {
            System.loadLibrary("_RongRTC_so");
            FinLog.d(TAG, "'lib_RongRTC_so.so' loaded!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
            // A caught failure is logged and rethrown as RuntimeException, which fails class
            // initialisation.
            throw new RuntimeException("load 'lib_RongRTC_so.so' failed!!");
        }
    }

    /**
     * 处理外部视频数据接入返回的code值
     *
     * @param width
     * @param height
     * @param filterTextureId
     * @return
     */
    public int onTextureFrameCaptured(int width, int height, int filterTextureId) {
        // With a frame listener its returned texture id is used; without one the input id comes
        // back unchanged, so for texture 5 the result is 5.
        if (null != rongRTCVideoFrameListener) {
            return rongRTCVideoFrameListener.processVideoFrame(width, height, filterTextureId);
        }
        return filterTextureId;
    }

    /**
     * 异常退出后在ui线程通知并释放资源
     */
    public void onExceptionalquit() {
        if (uiHandler != null) {
            // On the main thread the listener is told first, then all room state is released.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onExceptionalquit();
                    }
                    FinLog.i(TAG, "onExceptionalquit");
                    releaseAll();
                }
            });
        }
    }

    public void onTrackAdd(final String userId, final String tag, final MediaType mediaType, final VideoTrack videoTrack) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The room receives the track before the listener is told, so the listener can
                    // already find it; with no current room the track is dropped but the listener
                    // is still notified.
                    if (rongRTCRoom != null) {
                        rongRTCRoom.addRemoteVideo(userId, tag, mediaType, videoTrack);
                    }
                    if (mEventsListener != null) {
                        mEventsListener.onTrackAdd(userId, tag);
                    }
                }
            });
        }
    }

    public void onFirstFrameDraw(final String userId, final String tag) {
        if (uiHandler != null) {
            // Only forwards the event to the listener on the main thread; no state changes.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onFirstFrameDraw(userId, tag);
                    }
                }
            });
        }
    }

    /**
     * 当前是否在房间内
     *
     * @return 是否在房间内
     */
    public boolean isInRoom() {
        // True only between a successful join and the next releaseAll.
        return isInRoom;
    }

    /**
     * 注册状态报告监听
     *
     * @param reportListener
     */
    public void registerStatusReportListener(RongRTCStatusReportListener reportListener) {
        if (null == reportListener) {
            throw new RuntimeException("registerStatusReportListener can't be null !");
        }
        // The listener is stored by StatusReportParser's static registration, not on this
        // instance.
        StatusReportParser.registerStatusReportListener(reportListener);
    }

    /**
     * 注销状态报告监听
     *
     * @param reportListener
     */
    public void unRegisterStatusReportListener(RongRTCStatusReportListener reportListener) {
        if (null == reportListener) {
            throw new RuntimeException("unRegisterStatusReportListener can't be null !");
        }
        // Null throws here as well; removal is left to StatusReportParser.
        StatusReportParser.unRegisterStatusReportListener(reportListener);
    }
}
