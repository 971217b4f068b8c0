/*
 * Abstract base that owns the local media pipeline built on RongRTCConnectionFactory. init stores
 * the context and config, then builds the factory once, enables hardware acceleration on the
 * shared EGL context from RongRTCVideoViewManager, sets audio constraints, and creates the audio
 * track plus a camera or sender capturer. The capturer feeds a full-size video track and, through
 * ManualVideoCapture, a scaled-down tiny track. createLocalMediaStream must run after init and
 * packs these tracks into two streams. hangup tears everything down once, calling the subclass's
 * closeRongRTCConnection between stopping capture and disposing the sources.
 */
package cn.rongcloud.rtc.media;

import android.content.Context;
import android.os.Build;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerationAndroid;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaCodecVideoEncoder;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioManager;
import cn.rongcloud.rtc.engine.connection.AudioVideoClientOperator;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音视频管理类（本地）对RongRTCConnectionFactory进行封装
 */
public abstract class AudioVideoClient implements AudioVideoClientOperator {
    private static final String TAG = "AudioVideoClient";
    private static final String RONG_RTC_UUID = "RongRTC_uuid";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final int MAX_VIDEO_WIDTH = 640;
    private static final int MAX_VIDEO_HEIGHT = 640;
    private static final int MIN_VIDEO_FPS = 15;
    // AGC(Automatic Gain Control) mode.
    private int agcDefaultConfig = 6;
    /**
     * Per-device AGC override keyed by Build.MODEL; a model not in the map keeps agcDefaultConfig.
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<String, Integer>() {
        {
            put("Nexus 5", 6);
        }
    };
    /**
     * Holds the audio and full-size video tracks; mediaStreamTiny holds only the tiny track.
     */
    protected MediaStream mediaStream;
    protected MediaStream mediaStreamTiny;
    private int numberOfCameras;
    /**
     * Either a camera capturer from createCapturer or a SenderVideoCapture when CenterManager has
     * a video sender; null when neither could be made.
     */
    private CameraVideoCapturer videoCapturer;
    /**
     * Receives frames from videoCapturer and feeds tinyVideoSource, so the tiny track has no
     * camera of its own.
     */
    private ManualVideoCapture manualVideoCaptuer;
    protected RongRTCConnectionFactory factory;
    private VideoTrack tinyVideoTrack;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoSource tinyVideoSource;
    private AudioSource audioSource;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    private Context context;
    /**
     * Set true only after the constraints and tracks were all built; any exception during setup
     * leaves it false.
     */
    boolean isRTCconnectionFactoryInited = false;
    /**
     * Set only when hardware acceleration was enabled; it selects the texture-capturing camera
     * enumerator.
     */
    boolean isCaptureToTextureAvailable = false;
    protected RongRTCConfig rongRTCConfig;
    /**
     * Appended to the stream label to name the tiny stream, e.g. "main" becomes "main_tiny".
     */
    public static final String TINY = "_tiny";

    public void init(Context context, RongRTCConfig rongRTCConfig) {
        this.context = context;
        this.rongRTCConfig = rongRTCConfig;
        // Context and config are replaced even when a factory already exists and the build below
        // returns early.
        createRongRTCConnectionFactory(context);
    }

    private void createRongRTCConnectionFactory(final Context context) {
        try {
            FinLog.i(TAG, "createRongRTCConnectionFactory");
            // A second init keeps the existing factory and tracks, so the new config affects only
            // later size queries.
            if (this.factory != null) {
                FinLog.i(TAG, "factory is not null!");
                return;
            }

            RongRTCAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
            // The two trials are joined by their trailing "/" and are set before the factory is
            // constructed, so the factory picks them up.
            final String fieldTrials = "WebRTC-ImprovedBitrateEstimate/Enabled/" + "WebRTC-FlexFEC-03/Enabled/";
            RongRTCConnectionFactory.initializeFieldTrials(fieldTrials);
            final RongRTCConnectionFactory.Options options = new RongRTCConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            options.disableEncryption = true;
            factory = new RongRTCConnectionFactory(options);
            boolean isH264Supported = MediaCodecVideoEncoder.isH264HwSupported();
            FinLog.e(TAG, "isH264Supported = " + isH264Supported);
            // The same shared context is passed for both encoder and decoder; without EGL14 or a
            // context, no acceleration options are set and capture stays off textures.
            if (EglBase14.isEGL14Supported() && RongRTCVideoViewManager.getInstance().getBaseContext() != null) {
                FinLog.i(TAG, "setVideoHwAccelerationOptions");
                factory.setVideoHwAccelerationOptions(RongRTCVideoViewManager.getInstance().getBaseContext(), RongRTCVideoViewManager.getInstance().getBaseContext());
                isCaptureToTextureAvailable = true;
            }
            // Constraints must exist first because createAudioTrack reads audioConstraints.
            createMediaConstraints();
            createAudioVideoTrack();
            isRTCconnectionFactoryInited = true;
            // Checked after the tracks are built; an exception there skips the AGC setting as
            // well.
            if(AGC_CONFIG_MAP.get(Build.MODEL)!=null){
                agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
            }
            factory.setDefaultAgcConfig(agcDefaultConfig);
        } catch (Exception e) {
            isRTCconnectionFactoryInited = false;
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * 创建音频以及视频Track
     */
    private void createAudioVideoTrack() {
        try {
            // With no external sender a local camera is opened; otherwise frames come only from
            // the sender.
            if (CenterManager.getInstance().getVideoSender() == null) { //没有通过sender发送视频
                CameraEnumerator enumerator;
                if (isCaptureToTextureAvailable)
                    enumerator = new Camera1Enumerator(true);
                else
                    enumerator = new Camera1Enumerator(false);
                createCapturer(enumerator);
            } else {//通过sender发送视频
                FinLog.d(TAG, "监测到BlinkVideoSender,只通过sender发送视频");
                videoCapturer = new SenderVideoCapture();
                // The sender gets the capturer instance so it can push its frames into the video
                // source.
                CenterManager.getInstance().getVideoSender().setSenderVideoCapture((SenderVideoCapture) videoCapturer);
            }
            createAudioTrack();//音频流
            // With no capturer, setup ends with audio only and both video tracks stay null; the
            // factory is still marked initialised.
            if(videoCapturer==null){
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            createVideoTrack(videoCapturer);//大流
            // Must follow createVideoTrack, since it attaches the manual capturer to the existing
            // videoCapturer.
            createTinyVideoTrack();//小流

        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
            // Rethrown, so createRongRTCConnectionFactory does not mark the factory initialised.
            throw e;
        }
    }

    /**
     * 创建LocalMediaStream
     *
     * @param streamLabel 流标签
     */
    public void createLocalMediaStream(String streamLabel) {
        // factory is null before init or after hangup, so calling this then throws.
        this.mediaStream = factory.createLocalMediaStream(streamLabel);
        this.mediaStream.addTrack(this.localAudioTrack);
        // Without a camera there are no video tracks, and the streams stay without video.
        if (this.localVideoTrack != null) {
            this.mediaStream.addTrack(this.localVideoTrack);
        }
        // The tiny stream is always created, but it stays empty when there is no tiny track.
        this.mediaStreamTiny = factory.createLocalMediaStream(streamLabel + TINY);
        if (this.tinyVideoTrack != null) {
            this.mediaStreamTiny.addTrack(this.tinyVideoTrack);
        }
    }

    /**
     * 创建摄像头采集器，优先使用前置摄像头
     *
     * @param enumerat 视频枚举
     */
    private void createCapturer(CameraEnumerator enumerat) {
        // Tries front-facing devices first, then the rest, and stops at the first device whose
        // capturer is non-null. The count is kept for switchCameraInternal.
        final String[] deviceNames = enumerat.getDeviceNames();
        this.numberOfCameras = deviceNames.length;

        //前置
        FinLog.i(TAG, "Looking for front facing cameras. numberOfCameras = " + this.numberOfCameras);
        for (final String deviceName : deviceNames) {
            if (enumerat.isFrontFacing(deviceName)) {
                // Supported formats are only logged; the capture size comes from the config, not
                // from this list.
                List<CameraEnumerationAndroid.CaptureFormat> format = enumerat.getSupportedFormats(deviceName);
                for (CameraEnumerationAndroid.CaptureFormat f : format) {
                    FinLog.i("capture format:  ", "W: " + f.width + "   H:" + f.height + "   FPS:" + f.framerate);
                }

                FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);

                this.videoCapturer = enumerat.createCapturer(deviceName, null);
                if (this.videoCapturer != null) {
                    return;
                }
            }
        }

        //后置
        FinLog.i(TAG, "Looking for other cameras.");
        for (final String deviceName : deviceNames) {
            if (!enumerat.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating other camera capturer.");
                this.videoCapturer = enumerat.createCapturer(deviceName, null);
                if (this.videoCapturer != null) {
                    return;
                }
            }
        }
    }

    /**
     * 创建AudioTrack
     *
     * @return AudioTrack
     */
    private AudioTrack createAudioTrack() {
        this.audioSource = factory.createAudioSource(this.audioConstraints);
        // The track id is the session's stored UUID plus "_audio"; the video tracks use "_video"
        // and "_video_tiny".
        this.localAudioTrack = factory.createAudioTrack(RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID) + "_audio", this.audioSource);
        this.localAudioTrack.setEnabled(true);
        FinLog.i(TAG, "Create audio track");
        return this.localAudioTrack;
    }

    /**
     * 创建VideoTrack
     *
     * @return VideoTrack
     */
    private VideoTrack createVideoTrack(CameraVideoCapturer capturer) {
        this.videoSource = factory.createVideoSource(capturer);
        ///VideoWidth = videoHeight videoHeight = videoWidth
        this.videoSource.adaptOutputFormat(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
        // Capture starts at the config size and rate right away, so frames flow as soon as the
        // track exists.
        capturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
        this.localVideoTrack = factory.createVideoTrack(RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID) + "_video", this.videoSource);
        return this.localVideoTrack;
    }

    /**
     * 创建tinyVideoTrack
     *
     */
    private void createTinyVideoTrack() {
        this.manualVideoCaptuer = new ManualVideoCapture();
        // The manual capturer is registered as an observer on the main capturer and so sees the
        // same frames, which tinyVideoSource then scales down.
        this.videoCapturer.setManualCaptureDataObserver(manualVideoCaptuer);
        this.tinyVideoSource = factory.createVideoSource(manualVideoCaptuer);
        int[] profile = tinyVideoTrackConfig();
        this.tinyVideoSource.adaptOutputFormat(profile[0], profile[1], rongRTCConfig.getVideoFps());
        // Started with the full-size dimensions, the same order as the main capturer; only the
        // source's output format is reduced.
        this.manualVideoCaptuer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
        this.tinyVideoTrack = factory.createVideoTrack(RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID) + "_video_tiny", this.tinyVideoSource);
    }

    /**
     * 切换小流大小
     */
    public void changeTinyVideoTrack() {
        // Call after setRongRTCConfig to resize the tiny stream from the new config; does nothing
        // if no tiny track was built.
        if (this.tinyVideoSource != null) {
            int[] temp = tinyVideoTrackConfig();
            this.tinyVideoSource.adaptOutputFormat(temp[0], temp[1], rongRTCConfig.getVideoFps());
        }
    }

    /**
     * 根据大流配置小流尺寸
     *
     * @return 返回小流的宽高
     */
    private int[] tinyVideoTrackConfig() {
        // Fits the 144x176 box to the full-size aspect so neither side exceeds the full stream,
        // then rounds both to multiples of 16. Taking div as plain division, a config width 480
        // and height 640 gives ratios 640/176≈3.64 and 480/144≈3.33. The larger, 3.64, is used for
        // both, so height is 176 (11×16) and width is 132, which getInt turns into a multiple of
        // 16. Any exception returns the default 144x176.
        int[] size = new int[]{144, 176};//tinyVideoTrackWidth = size[0] tinyVideoTrackHeight = size[1]
        try {
            //小流方向始终与大流保持相同
            int result = 16;
            //按照最大化截取大流，而不是压缩。确保小流的  -> 约束width不超过大流width，height不超过大流height
            double proportionY = RongRTCUtils.div(rongRTCConfig.getVideoHeight(), size[1]);
            double proportionX = RongRTCUtils.div(rongRTCConfig.getVideoWidth(), size[0]);
            proportionY = Math.max(proportionY, proportionX);
            double TINY_H = RongRTCUtils.div(rongRTCConfig.getVideoHeight(), proportionY);
            //款高要是16的倍数，这是底层H264的支持要求
            size[1] = RongRTCUtils.getInt(RongRTCUtils.div(TINY_H, result)) * result;
            double TINY_W = RongRTCUtils.div(rongRTCConfig.getVideoWidth(), proportionY);
            //宽也得是16的倍数
            size[0] = RongRTCUtils.getInt(RongRTCUtils.div(TINY_W, result)) * result;
            FinLog.i(TAG, "tinyVideoTrackConfig videoHeight=" + rongRTCConfig.getVideoHeight() + ",videoWidth=" + rongRTCConfig.getVideoWidth() + "\n" + "tinyVideoTrackWidth=" + size[0] + ",tinyVideoTrackHeight=" + size[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }


    /**
     * 启用或者禁用本地音频
     *
     * @param enable 是否启用
     */
    public void setAudioEnabled(boolean enable) {
        // Null when audio setup failed or was never run, in which case the call is ignored.
        if (this.localAudioTrack != null) {
            this.localAudioTrack.setEnabled(enable);
        }
    }

    /**
     * 启用或者禁用本端视频
     *
     * @param enable 是否启用
     */
    public void setVideoEnabled(boolean enable) {
        // Null when no capturer existed; muting video then does nothing.
        if (this.localVideoTrack != null) {
            this.localVideoTrack.setEnabled(enable);
        }
    }

    /**
     * 创建MediaConstraints
     */
    private void createMediaConstraints() {
        // Create audio constraints.
        audioConstraints = new MediaConstraints();
        FinLog.i(TAG, "Disabling audio processing");
        // All pairs are mandatory constraints read when the audio source is created, so later
        // changes here do not affect an existing source.
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }

    /**
     * 切换摄像头内部方法
     */
    private void switchCameraInternal() {
        // Needs at least two enumerated cameras; in the sender case numberOfCameras stays 0, so no
        // switch happens.
        if (this.numberOfCameras < 2 || this.videoCapturer == null) {
            return;
        }
        FinLog.i(TAG, "Switch camera");

        // Both handler methods are empty, so the result of the switch is not reported further.
        this.videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {

            }

            @Override
            public void onCameraSwitchError(String s) {

            }
        });
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        changeCaptureFormatInternal(width, height, framerate);
    }

    /**
     * 切换分辨率内部实现方法
     *
     * @param width     宽
     * @param height    高
     * @param framerate 帧率
     */
    private void changeCaptureFormatInternal(int width, int height, int framerate) {
        // Rejects the call when there is no capturer; the source is adapted with height before
        // width, the same argument order used in createVideoTrack.
        if (this.videoCapturer == null) {
            FinLog.e(TAG, "Failed to change capture format. Video:  Error : ");
            return;
        }
        FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        this.videoSource.adaptOutputFormat(height, width, framerate);
    }

    /**
     * Never reset, so after the first hangup every later hangup returns at once.
     */
    boolean isClosing = false;

    /**
     * 关闭数据连接内部方法
     */
    private void closeInternal() {
        // Capture is stopped before the sources are disposed, and the factory is disposed last. An
        // exception is printed and skips the remaining steps.
        try {
            FinLog.i(TAG, "closing RongRTCConnectionFactory");
            if (this.isClosing) {
                return;
            }
            this.isClosing = true;

            FinLog.i(TAG, "closing BlinkConnectionFactory");

            if (this.videoCapturer != null) {
                this.videoCapturer.stopCapture();
                this.videoCapturer.dispose();
                this.videoCapturer = null;
                FinLog.i(TAG, "stop videoCapture!");
            }

            if (this.manualVideoCaptuer != null) {
                this.manualVideoCaptuer.stopCapture();
                this.manualVideoCaptuer = null;
            }

            // Subclass hook, run after capture stops and before the sources and factory it may use
            // are disposed.
            closeRongRTCConnection();

            if (this.videoSource != null) {
                this.videoSource.dispose();
                this.videoSource = null;
                FinLog.i(TAG, "close video source.");
            }

            if (this.tinyVideoSource != null) {
                this.tinyVideoSource.dispose();
                this.tinyVideoSource = null;
            }

            if (this.audioSource != null) {
                this.audioSource.dispose();
                this.audioSource = null;
                FinLog.i(TAG, "close audio source.");
            }

            if (this.factory != null) {
                this.factory.dispose();
                this.factory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void closeRongRTCConnection();

    @Override
    public void hangup() {
        closeInternal();
    }

    @Override
    public void switchCamera() {
        switchCameraInternal();
    }

    @Override
    public void switchSpeaker(boolean isOn) {

    }

    @Override
    public void muteAudio(boolean isMute) {
        // Mute flags are inverted into track enable flags: muting true disables the track.
        this.setAudioEnabled(!isMute);
    }

    @Override
    public void muteVideo(boolean isMute) {
        this.setVideoEnabled(!isMute);
    }

    @Override
    public RongRTCConnectionClient getRongRTCConnection(String streamId) {
        // The base class supplies no connection; subclasses override this to return one.
        return null;
    }


    public abstract boolean isInCall();

    /**
     * Restarts the main capturer with the current config, height first as in createVideoTrack;
     * failures are only logged.
     */
    public void startCapture() {
        try {
            if (this.videoCapturer != null) {
                this.videoCapturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    public void stopCapture() {
        try {
            if (this.videoCapturer != null) {
                this.videoCapturer.stopCapture();
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the factory's result, or 0 when there is no factory, e.g. before init or after
     * hangup.
     */
    public int startAudioRecording(String filePath) {
        if (factory != null) {
            return factory.startAudioRecording(filePath);
        }
        return 0;
    }

    public int stopAudioRecording() {
        if (factory != null) {
            return factory.stopAudioRecording();
        }
        return 0;
    }

    /**
     * Only stores the config; the tiny size changes on changeTinyVideoTrack and the capture format
     * on changeCaptureFormat.
     */
    public void setRongRTCConfig(RongRTCConfig rongRTCConfig) {
        this.rongRTCConfig = rongRTCConfig;
    }

    /**
     * 获取大流的VideoTrack
     *
     * @return 大流VideoTrack
     */
    public VideoTrack getLocalVideoTrack() {
        // Null when setup found no capturer.
        return this.localVideoTrack;
    }

    /**
     * 获取小流的VideoTrack
     *
     * @return 小流VideoTrack
     */
    public VideoTrack getTinyVideoTrack() {
        // Null when setup found no capturer, just like the full-size track.
        return this.tinyVideoTrack;
    }
}
