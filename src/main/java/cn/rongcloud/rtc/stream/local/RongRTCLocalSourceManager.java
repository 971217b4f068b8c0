/*
 * Builds and owns the local camera and microphone media for a real-time call through one shared
 * instance. init stores the context and config, then sets up the connection factory once, followed
 * by the audio constraints, the capturers and the tracks. One camera (or a registered video
 * sender) feeds a full-size video source and, through a ManualVideoCapture observer, a second
 * scaled-down "tiny" source. Tracks and streams are created lazily by the getters and cached until
 * release, which stops capture, disposes native objects and clears every cached reference so that
 * a later init can rebuild them.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.EglBaseManager;
import cn.rongcloud.rtc.core.EngineCallbackLogSink;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaCodecVideoEncoder;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioManager;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.HashMap;
import java.util.Map;

public class RongRTCLocalSourceManager {
    private static final String TAG = RongRTCLocalSourceManager.class.getSimpleName();

    /**
     * 音频处理约束参数
     */
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
    /**
     * Echo cancellation is requested only through the "googEchoCancellation" key; the generic and
     * alternative echo keys are turned off, while gain control, high-pass filtering and noise
     * suppression are turned on.
     */
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
//  抑制噪声
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the constructor is
     * still public, so other instances are possible.
     */
    private static RongRTCLocalSourceManager instance = new RongRTCLocalSourceManager();

    /**
     * 按机型的自动增益配置
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();
    private Context mContext;
    private RongRTCConnectionFactory factory;
    protected VideoTrack videoTrack;
    private VideoTrack tinyVideoTrack;
    protected AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoSource tinyVideoSource;
    protected AudioSource audioSource;
    private MediaStream mediaStream;
    private MediaStream tinyMediaStream;
    private MediaConstraints audioConstraints;
    protected ManualVideoCapture manualVideoCapture;
    //媒体采集类
    protected CameraVideoCapturer videoCapturer;

    /**
     * 配置类
     */
    protected RongRTCConfig rongRTCConfig;
    private String userID;
    /**
     * Suffix added to the ids of the tiny stream and the tiny track so they differ from the
     * full-size ones.
     */
    public static final String TINY = "_tiny";
    boolean isRTConnectionFactoryInited = false;
    private boolean isCapturing;
    /**
     * Set when the factory gets EGL hardware acceleration, then cleared again for models in
     * TEXTURE_BLACK_LIST; it decides whether the camera enumerator captures to textures.
     */
    boolean isCaptureToTextureAvailable = false;
    /**
     * Filled by createCameraCapture; it stays 0 when a video sender replaces the camera, which
     * turns camera switching into a no-op.
     */
    private int numberOfCameras;
    /**
     * Gain control value passed to the factory, used when Build.MODEL has no entry in
     * AGC_CONFIG_MAP.
     */
    private int agcDefaultConfig = 6;
    private RongRTCAVOutputStream rongRTCAVOutputStream;
    private static EngineCallbackLogSink logSink;

    static {
        //设置当前设备主动开启自动增益 0 为关闭
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    /**
     * Fills the constraints with the same keys and values as createMediaConstraints, so they are
     * valid even before init runs.
     */
    public RongRTCLocalSourceManager() {
        audioConstraints = new MediaConstraints();
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }

    public static RongRTCLocalSourceManager getInstance() {
        return instance;
    }

    /**
     * 初始化配置类
     *
     * @param config
     */
    public void init(Context context, RongRTCConfig config) {
        mContext = context;
        rongRTCConfig = config;
        createRongRTCConnectionFactory(context);
    }

    /**
     * 生成RongRTCConnectionFactory 对象
     *
     * @param context
     */
    private void createRongRTCConnectionFactory(Context context) {
        try {
            FinLog.i(TAG, "createRongRTCConnectionFactory");
            // Guard that makes repeated init calls harmless; after release sets factory to null,
            // the full setup runs again.
            if (factory != null) {
                FinLog.i(TAG, "factory is not null!");
                return;
            }

            RongRTCAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
            boolean isSucceed = RongRTCConnectionFactory.initializeAndroidGlobals(context, true, true, true);
            // On failure it returns without changing isRTConnectionFactoryInited, so the flag
            // stays at its previous value and no tracks are created.
            if (!isSucceed) {
                FinLog.e("init", "RongRTCConnectionFactory init failed!");
                return;
            }
            logSink = new EngineCallbackLogSink(Logging.Severity.LS_NONE);
            // 初始化WebRTC field trials
            RongRTCConnectionFactory.initializeFieldTrials("WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03/Enabled/");

            RongRTCConnectionFactory.Options options = new RongRTCConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            options.disableEncryption = true;
            factory = new RongRTCConnectionFactory(options);
            boolean h264Support = MediaCodecVideoEncoder.isH264HwSupported();
            /*
             * 这里判断是否支持H.264
             */
            FinLog.e(TAG, "isH264Supported = " + h264Support);
            // Hardware video acceleration needs both EGL14 support and a shared EGL context from
            // the view manager; when either is missing, capture falls back to non-texture frames.
            if (EglBase14.isEGL14Supported() && RongRTCVideoViewManager.getInstance().getBaseContext() != null) {
                FinLog.i(TAG, "setVideoHwAccelerationOptions");
                factory.setVideoHwAccelerationOptions(RongRTCVideoViewManager.getInstance().getBaseContext(),
                        RongRTCVideoViewManager.getInstance().getBaseContext());
                isCaptureToTextureAvailable = true;
            }

            // Constraints must exist before createAudioVideoTrack, because getAudioTrack builds
            // the audio source from them.
            createMediaConstraints();
            //创建采集类及音视频轨道
            createAudioVideoTrack();

            isRTConnectionFactoryInited = true;


            //设置AGC数值
            if (AGC_CONFIG_MAP.get(Build.MODEL) != null) {
                agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
            }
            factory.setDefaultAgcConfig(agcDefaultConfig);
        } catch (Exception e) {
            // Any exception during setup leaves the flag false, even if the factory object was
            // already assigned.
            isRTConnectionFactoryInited = false;
            FinLog.e(TAG, e.getMessage());
        }
    }

    private void createAudioVideoTrack() {
        try {
            // Runs after the EGL check has set the texture flag, so the blacklist can still
            // override it before the enumerator is chosen.
            for (int i = 0; i < TEXTURE_BLACK_LIST.length; i++) {
                if (TextUtils.equals(Build.MODEL, TEXTURE_BLACK_LIST[i])) {
                    isCaptureToTextureAvailable = false;
                    break;
                }
            }
            createCaptures();
            // With no capturer, the method returns before getAudioTrack, so no audio track exists
            // until a caller later requests one through getAudioTrack.
            if (videoCapturer == null) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            getVideoTrack();
            getTinyVideoTrack();
            getAudioTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createCaptures() {
        // Skips only when both capturers exist; if just one is set, the branch below runs again
        // and replaces videoCapturer.
        if (videoCapturer != null && manualVideoCapture != null) {
            return;
        }
        try {
            // A video sender registered with CenterManager replaces the camera: its
            // SenderVideoCapture becomes the capturer and is handed back to the sender so the
            // sender can push frames into it.
            if (CenterManager.getInstance().getVideoSender() == null) {
                CameraEnumerator enumerator;
                if (isCaptureToTextureAvailable) {
                    enumerator = new Camera1Enumerator(true);
                } else {
                    enumerator = new Camera1Enumerator(false);
                }
                createCameraCapture(enumerator);
            } else {
                FinLog.d(TAG, "监测到BlinkVideoSender,只通过sender发送视频");
                videoCapturer = new SenderVideoCapture();
                CenterManager.getInstance().getVideoSender().setSenderVideoCapture((SenderVideoCapture) videoCapturer);
            }

            if (videoCapturer == null) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            // The manual capturer for the tiny stream is created only after a main capturer
            // exists, because getTinyVideoTrack wires it up as an observer of that capturer.
            manualVideoCapture = new ManualVideoCapture();
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Tries front-facing devices first and then the others, keeping the first capturer that is not
     * null; if every attempt fails, videoCapturer keeps its earlier value.
     */
    private void createCameraCapture(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        numberOfCameras = deviceNames.length;
        // First, try to find front facing camera
        FinLog.i(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return;
                }
            }
        }

        // Front facing camera not found, try something else
        FinLog.i(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return;
                }
            }
        }
    }

    public void switchCameraInternal(final CameraVideoCapturer.CameraSwitchHandler handler) {
        // Switching needs at least two cameras, as counted by createCameraCapture.
        if (numberOfCameras < 2 || videoCapturer == null) {
            return;
        }
        FinLog.i(TAG, "Switch camera");
        videoCapturer.switchCamera(handler);
    }

    /**
     * The tracks are created first so that their video sources are attached before frames flow;
     * both capturers start with the same configured height, width and frame rate.
     */
    public void startCapture() {
        if (isCapturing) {
            return;
        }
        try {
            if (videoCapturer != null) {
                getVideoTrack();
            }
            if (manualVideoCapture != null) {
                getTinyVideoTrack();
            }
            videoCapturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            manualVideoCapture.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            // Set only after both capturers start; if either throws, the exception is logged and
            // the flag stays false, so a later call tries again.
            isCapturing = true;
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Stops the camera and the manual capturer for the tiny stream together; the flag is cleared
     * only when both stops finish without throwing.
     */
    public void stopCapture() {
        if (!isCapturing) {
            return;
        }
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }
            if (manualVideoCapture != null) {
                manualVideoCapture.stopCapture();
            }
            isCapturing = false;
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    public void switchSpeaker(boolean isSpeakerOn) {
    }

    /**
     * Muting disables the audio track but keeps the audio source alive, so unmuting needs no new
     * objects.
     */
    public void muteAudio(boolean isMute) {
        setAudioEnabled(!isMute);
    }

    /**
     * Video is muted by stopping capture rather than by disabling the track, and it acts only when
     * the requested state differs from the current one.
     */
    public void muteVideo(boolean isMute) {
        if (isCapturing && isMute) {
            stopCapture();
        } else if (!isCapturing && !isMute) {
            startCapture();
        }
    }

    /**
     * 设置音频源是否可用
     *
     * @param enable true为可用
     */
    public void setAudioEnabled(boolean enable) {
        if (null != audioTrack) {
            audioTrack.setEnabled(enable);
        }
    }

    public int startAudioRecording(String path) {
        // Returns 0 when no factory exists; otherwise it returns the factory's result.
        return null != factory ? factory.startAudioRecording(path) : 0;
    }

    public int stopAudioRecording() {
        return null != factory ? factory.stopAudioRecording() : 0;
    }

    public RongRTCConnectionFactory getFactory() {
        return factory;
    }

    /**
     * 生成音频约束
     */
    protected void createMediaConstraints() {
        audioConstraints = new MediaConstraints();
        FinLog.i(TAG, "Disabling audio processing");
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }


    /**
     * 获取音视频流
     *
     * @return MediaStream
     */
    public MediaStream getMediaStream() {
        FinLog.i(TAG, "getMediaStream()");
        // Created once and cached, with an id of the current user id plus "_RongCloudRTC"; no
        // tracks are added here, unlike in the tiny stream.
        if (mediaStream == null && factory != null) {
            String streamId = getUserID() + "_" + "RongCloudRTC";
            FinLog.i(TAG, "getMediaStream() streamId: " + streamId);
            mediaStream = factory.createLocalMediaStream(streamId);
        }
        return mediaStream;
    }

    //获取小视频流
    public MediaStream getTinyMediaStream() {
        // The tiny stream is created only when a tiny track can be built, and that track is added
        // to it; otherwise it returns null and tries again on the next call.
        if (tinyMediaStream == null && factory != null) {
            VideoTrack localVideoTrack = getTinyVideoTrack();
            if (localVideoTrack != null) {
                String tinyStreamId = getUserID() + "_" + "RongCloudRTC" + TINY;
                FinLog.i(TAG, "getTinyMediaStream() tinyStreamId: " + tinyStreamId);
                tinyMediaStream = factory.createLocalMediaStream(tinyStreamId);
                tinyMediaStream.addTrack(localVideoTrack);
            }
        }
        return tinyMediaStream;
    }

    private String getUserID() {
        // Reads the user id from CenterManager on every call and caches it, so ids built later
        // reflect the current user.
        userID = CenterManager.getInstance().getUserId();
        return userID;
    }

    /**
     * 获取音频源
     *
     * @return AudioTrack
     */
    public AudioTrack getAudioTrack() {
        FinLog.i(TAG, "Create audio track " + userID);
        // The audio track is built once from audioConstraints and starts enabled; the log line
        // above prints whatever user id was cached by the last getUserID call.
        if (audioTrack == null && factory != null) {
            audioSource = factory.createAudioSource(audioConstraints);
            audioTrack = factory.createAudioTrack(getUserID() + "_" + "RongCloudRTC" + "_audio",
                    audioSource);
            audioTrack.setEnabled(true);
        }
        return audioTrack;
    }

    /**
     * 获取视频源
     *
     * @return videoTrack
     */
    public VideoTrack getVideoTrack() {
        // Needs both the factory and a capturer; the source is told to adapt frames to the
        // configured height, width and frame rate.
        if (videoTrack == null && factory != null && videoCapturer != null) {
            videoSource = factory.createVideoSource(videoCapturer);
            videoSource.adaptOutputFormat(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            videoTrack = factory.createVideoTrack(getUserID() + "_" + "RongCloudRTC" + "_video",
                    videoSource);
        }
        return videoTrack;
    }

    //获取小流
    public VideoTrack getTinyVideoTrack() {
        if (tinyVideoTrack == null && factory != null && videoCapturer != null) {
            // Registers the manual capturer as the main capturer's observer, so both sources draw
            // on a single camera; the tiny source is then scaled to the size from
            // tinyVideoTrackConfig.
            videoCapturer.setManualCaptureDataObserver(manualVideoCapture);
            tinyVideoSource = factory.createVideoSource(manualVideoCapture);
            int[] tinyVideoProfile = tinyVideoTrackConfig();
            tinyVideoSource.adaptOutputFormat(tinyVideoProfile[0],tinyVideoProfile[1], rongRTCConfig.getVideoFps());
            tinyVideoTrack = factory.createVideoTrack(
                    getUserID() + "_" + "RongCloudRTC" + "_video" + TINY, tinyVideoSource);
        }
        return tinyVideoTrack;
    }

    /**
     * 小流采集分辨率
     *
     * @return 需要设置分辨率（H264 分辨率必须是16的倍数）
     */
    private int[] tinyVideoTrackConfig() {
        //一般小流分辨率为 144 * 176
        int[] tinyVideoResolution = {144, 176};
        // Scales the configured size down to fit inside the 144 wide by 176 high base, keeping the
        // aspect ratio, and rounds each side down to a multiple of 16 through RongRTCUtils. For
        // example, with width 576 and height 320: hDiv is about 1.82 and wDiv is 4, so max is 4,
        // the height becomes 80 (5 times 16) and the width becomes 144 (9 times 16), giving {144,
        // 80}.
        try {
            //用video分辨/基准分辨率,得到最大的缩放倍数,以此等比缩放
            double hDiv =  RongRTCUtils.div(rongRTCConfig.getVideoHeight(), tinyVideoResolution[1]);
            double wDiv = RongRTCUtils.div(rongRTCConfig.getVideoWidth(), tinyVideoResolution[0]);
            double max = Math.max(hDiv, wDiv);

            //得到最大缩放倍数后, 再用video当前分辨率,得到小流分辨率
            double tinyVideoHeight = RongRTCUtils.div(rongRTCConfig.getVideoHeight(),max);
            tinyVideoResolution[1] = RongRTCUtils.getInt(RongRTCUtils.div(tinyVideoHeight,16)) * 16;

            double tinyVideoWidth =  RongRTCUtils.div(rongRTCConfig.getVideoWidth(), max);
            tinyVideoResolution[0] = RongRTCUtils.getInt(RongRTCUtils.div(tinyVideoWidth,16)) * 16;

            FinLog.i(TAG, "tinyVideoTrackConfig videoHeight=" + rongRTCConfig.getVideoHeight() + ",videoWidth=" + rongRTCConfig.getVideoWidth()
                    + "\ntinyVideoTrackWidth="
                    + tinyVideoResolution[0]
                    + ",tinyVideoTrackHeight=" + tinyVideoResolution[1]);
        } catch (Exception e) {
            // On an exception, the array is returned with whatever values were written before the
            // failure, starting from {144, 176}.
            e.printStackTrace();
            //index 0 -> tinyVideoResolution[0] -> width
            //index 1 -> tinyVideoResolution[1] -> height
        }
        return tinyVideoResolution;
    }

    //释放资源
    public void release() {
        FinLog.i(TAG, "release()");
        // Steps run in order: stop capture, dispose the capturer and then each source, and only
        // then dispose the factory that created them, before releasing the shared EGL contexts.
        try {
            // The camera is stopped and disposed before its reference is dropped below.
            stopCapture();
            if (videoCapturer != null) {
                videoCapturer.dispose();
            }
            //释放视频源
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
                FinLog.i(TAG, "close video source.");
            }
            //释放小流源
            if (tinyVideoSource != null) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
                FinLog.i(TAG, "close tiny video source.");
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
                FinLog.i(TAG, "close audio source.");
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            EglBaseManager.releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // References are cleared outside the try block, so they are dropped even if a dispose call
        // throws; the getters and init can then rebuild everything.
        mediaStream = null;
        videoTrack = null;
        audioTrack = null;
        tinyMediaStream = null;
        tinyVideoTrack = null;
        videoCapturer = null;
        isCapturing = false;
        manualVideoCapture = null;
    }

    public RongRTCConfig getRongRTCConfig() {
        return rongRTCConfig;
    }

    /**
     * 动态改变分辨率,帧率调用
     *
     * @param width
     * @param height
     * @param framerate
     */
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        changeCaptureFormatInternal(width, height, framerate);
    }


    private void changeCaptureFormatInternal(final int width, final int height, final int framerate) {
        if (videoCapturer == null) {
            FinLog.e(TAG,
                    "Failed to change capture format. Video: "
                            + " Error : ");
            return;
        }
        FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        // The source is called with height first, matching how getVideoTrack and startCapture pass
        // the config values.
        videoSource.adaptOutputFormat(height, width, framerate);
    }

    /**
     * Recomputes the tiny size from rongRTCConfig, not from the values given to
     * changeCaptureFormat, so the config must hold the new size first; it does nothing before a
     * tiny source exists.
     */
    public void changeTinyVideoTrack(){
        if (tinyVideoSource!=null){
            int[] temp = tinyVideoTrackConfig();
            tinyVideoSource.adaptOutputFormat(temp[0],temp[1], rongRTCConfig.getVideoFps());
        }
    }

    /**
     * Device models matched exactly against Build.MODEL; for these, capture always uses
     * non-texture frames.
     */
    private static final String[] TEXTURE_BLACK_LIST = {"BLA-AL00", "SM-C7100"};
}
