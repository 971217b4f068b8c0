/*
 * Process-wide singleton that controls the local camera and microphone. Starting and stopping
 * capture and switching cameras are delegated to the local source manager, and the captured track
 * is handed to the inherited view binding. The mute calls record a flag locally and, only while in
 * a room, mute the source and publish the new resource state of the local streams of that media
 * type. init must be called with a Context before speakerphone control has any effect.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.RongRTCResultCallBack;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

public class RongRTCCapture extends RongRTCAVOutputStream {
    private static final String TAG = "RongRTCCapture";
    /**
     * volatile makes the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile RongRTCCapture rongRTCCapture = null;

    /**
     * Used only to look up the audio system service; it stays null until init is called.
     */
    private Context mContext;
    /**
     * Remembered even outside a room, so startCameraCapture skips capture when video was muted
     * beforehand; release resets both flags.
     */
    private boolean isMuteVideo;
    private boolean isMuteAudio;

    /**
     * Private, so getInstance is the only way to obtain the object; the media type is fixed to
     * VIDEO.
     */
    private RongRTCCapture() {
        super(MediaType.VIDEO);
    }

    public static RongRTCCapture getInstance() {
        if (rongRTCCapture == null) {
            synchronized (RongRTCCapture.class) {
                if (rongRTCCapture == null) {
                    rongRTCCapture = new RongRTCCapture();
                }
            }
        }
        return rongRTCCapture;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * Does nothing while video is muted; otherwise it starts capture and passes the source's track
     * on, which renders only if a view is already set.
     */
    public void startCameraCapture() {
        FinLog.i(TAG, "startCameraCapture()");
        if (!isMuteVideo) {
            RongRTCLocalSourceManager.getInstance().startCapture();
            setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
        }
    }

    public void switchCamera() {
        // The handler runs on completion: on success it mirrors the local view when the front
        // camera is active, and on failure it only logs.
        RongRTCLocalSourceManager.getInstance().switchCameraInternal(new
                                                                             CameraVideoCapturer
                                                                             .CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                FinLog.e(TAG, "onCameraSwitchDone()");
                // Copied into a local so the null check and the call use the same reference even
                // if release clears the field in between.
                RongRTCVideoView localRender = rongRTCVideoView;
                if (localRender != null) {
                    localRender.setMirror(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                FinLog.e(TAG, "onCameraSwitchError() errorDescription: " + errorDescription);
            }
        });
    }

    /**
     * 设置是否禁用逻辑摄像头
     *
     * @param isMute true:禁用，false:启用
     */
    public void muteLocalVideo(boolean isMute) {
        FinLog.e(TAG, "muteLocalVideo  isMute =  " + isMute);
        // The flag is stored before the room check, so it holds even when nothing else happens.
        isMuteVideo = isMute;
        if (CenterManager.getInstance().isInRoom()) {
            RongRTCLocalSourceManager.getInstance().muteVideo(isMute);
            // Unmuting offers the source's current track again; the setter ignores it if a track
            // is already held.
            if (!isMute) {
                setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
            }
            updateRemoteUserInfo(MediaType.VIDEO, isMute);
        }
    }

    /**
     * 设置是否禁用逻辑麦克风
     *
     * @param isMute true:禁用，false:启用
     */
    public void muteMicrophone(boolean isMute) {
        isMuteAudio = isMute;
        FinLog.i(TAG, "muteMicrophone  isMute =  " + isMute);
        if (CenterManager.getInstance().isInRoom()) {
            RongRTCLocalSourceManager.getInstance().muteAudio(isMute);
            updateRemoteUserInfo(MediaType.AUDIO, isMute);
        }

    }

    //当设置摄像头和麦克风时，更新资源状态
    private void updateRemoteUserInfo(MediaType mediaType, boolean isMute) {
        // Builds the full list of the local user's streams, including the new state of the changed
        // ones, and sends it together with the last changed stream. For example, with a video
        // stream and an audio stream that both have URLs, muting video marks the video stream
        // DISABLED, sends both streams as userResources and sends only the video stream as the
        // modified list.
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser == null) {
            return;
        }

        List<RongRTCAVOutputStream> avOutputStreams = localUser.getLocalAvStreams();
        if (avOutputStreams == null) {
            return;
        }

        // 标识是否需要状态设置
        boolean needUpdate = false;

        MediaResourceInfo lastModifyInfo = null;
        List<MediaResourceInfo> userResources = new ArrayList<>();

        for (RongRTCAVOutputStream avOutputStream : avOutputStreams) {
            // url不为空
            if (TextUtils.isEmpty(avOutputStream.getMediaUrl())) {
                continue;
            }
            // If several streams share the type, all of them get the new state, but only the last
            // one is sent as modified.
            if (avOutputStream.getMediaType().equals(mediaType)) {
                // 标识是否需要状态设置
                needUpdate = true;
                avOutputStream.setResourceState(isMute ? ResourceState.DISABLED : ResourceState.NORMAL);
                MediaResourceInfo modifyInfo = new MediaResourceInfo(avOutputStream);
                userResources.add(modifyInfo);
                lastModifyInfo = modifyInfo;
            } else {
                userResources.add(new MediaResourceInfo(avOutputStream));
            }
        }

        // needUpdate is true exactly when lastModifyInfo is set. Nothing is sent when no stream of
        // this type has a URL.
        if (needUpdate && lastModifyInfo != null) {
            List<MediaResourceInfo> mediaResourceInfoList = new ArrayList<>();
            mediaResourceInfoList.add(lastModifyInfo);
            // Success and failure are only logged, and the local state set above is kept either
            // way.
            RongRTCPubSubClient.getInstance().modifyResource(userResources, mediaResourceInfoList, new RongRTCResultCallBack() {
                @Override
                public void onSuccess() {
                    FinLog.e(TAG, "updateRemoteUserInfo setRTCUserData success ");
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "updateRemoteUserInfo updateRemoteUserInfo errorCode = " + errorCode.getValue());
                }
            });
        }
    }

    /**
     * 设置手机扬声器
     *
     * @param enabled true:扬声器播放，false:听筒播放
     */
    public void setEnableSpeakerphone(boolean enabled) {
        // Null when init was never called, in which case the request is dropped without notice.
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            FinLog.i(TAG, "setSpeakerphoneOn :" + enabled);
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    private AudioManager getAudioManager() {
        if (mContext == null) {
            return null;
        }
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Same as setRtcConfig; both hand the config straight to the center manager.
     */
    public void setRTCConfig(RongRTCConfig rtcConfig) {
        CenterManager.getInstance().setRTCConfig(rtcConfig);
    }

    /**
     * 配置 RTC 房间中相关参数
     *
     * @param rtcConfig @link RongRTCConfig
     */
    public void setRtcConfig(RongRTCConfig rtcConfig) {
        CenterManager.getInstance().setRTCConfig(rtcConfig);
    }

    /**
     * Stops capture through the source manager without touching the mute flags or the held track.
     */
    public void stopCameraCapture() {
        RongRTCLocalSourceManager.getInstance().stopCapture();
    }

    public boolean isMuteVideo() {
        return isMuteVideo;
    }

    public boolean isMuteAudio() {
        return isMuteAudio;
    }

    @Override
    public void release() {
        FinLog.i(TAG, "release()");
        super.release();
        isMuteVideo = false;
        isMuteAudio = false;
    }

}
