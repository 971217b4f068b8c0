/*
 * Collects video size, frame rate, codec, bitrate and orientation settings, gathered through the
 * nested Builder and fixed by build into a new RongRTCConfig. The Builder starts from the
 * 480P_15f_1 preset (480 x 640 at 15 fps) and a 100 to 500 rate range. videoProfile copies a
 * preset's three values, while setMinRate and setMaxRate raise the static RongRTCUtils.customRate
 * flag, which stops videoProfile from applying default rates. The private constructor copies the
 * Builder's values and turns the codec enum into the connection codec string. Once built, only the
 * profile, width, height and fps can still be changed.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.utils.RongRTCUtils;

public class RongRTCConfig {
    /**
     * 视频尺寸类型
     */
    public enum RongRTCVideoProfile {
        /**
         * Arguments are (width, height, fps), and every preset has width at most height. For
         * example, 720P_30f stores width 720 and height 1280. The 360P presets store 368 and the
         * 1080P presets store 1088 as their first value.
         */
        RONGRTC_VIDEO_PROFILE_INVALID(0, 0, 0),
        RONGRTC_VIDEO_PROFILE_144P_15f(144, 256, 15),
        RONGRTC_VIDEO_PROFILE_144P_24f(144, 256, 24),
        RONGRTC_VIDEO_PROFILE_144P_30f(144, 256, 30),
        RONGRTC_VIDEO_PROFILE_240P_15f(240, 320, 15),
        RONGRTC_VIDEO_PROFILE_240P_24f(240, 320, 24),
        RONGRTC_VIDEO_PROFILE_240P_30f(240, 320, 30),
        /**
         * The _1 and _2 variants share width and fps but differ in height: 360P_15f_1 is 368 x
         * 480, while 360P_15f_2 is 368 x 640.
         */
        RONGRTC_VIDEO_PROFILE_360P_15f_1(368, 480, 15),
        RONGRTC_VIDEO_PROFILE_360P_24f_1(368, 480, 24),
        RONGRTC_VIDEO_PROFILE_360P_30f_1(368, 480, 30),
        RONGRTC_VIDEO_PROFILE_360P_15f_2(368, 640, 15),
        RONGRTC_VIDEO_PROFILE_360P_24f_2(368, 640, 24),
        RONGRTC_VIDEO_PROFILE_360P_30f_2(368, 640, 30),
        RONGRTC_VIDEO_PROFILE_480P_15f_1(480, 640, 15),
        RONGRTC_VIDEO_PROFILE_480P_24f_1(480, 640, 24),
        RONGRTC_VIDEO_PROFILE_480P_30f_1(480, 640, 30),
        RONGRTC_VIDEO_PROFILE_480P_15f_2(480, 720, 15),
        RONGRTC_VIDEO_PROFILE_480P_24f_2(480, 720, 24),
        RONGRTC_VIDEO_PROFILE_480P_30f_2(480, 720, 30),
        RONGRTC_VIDEO_PROFILE_720P_15f(720, 1280, 15),
        RONGRTC_VIDEO_PROFILE_720P_24f(720, 1280, 24),
        RONGRTC_VIDEO_PROFILE_720P_30f(720, 1280, 30),
        RONGRTC_VIDEO_PROFILE_1080P_15f(1088, 1920, 15),
        RONGRTC_VIDEO_PROFILE_1080P_24f(1088, 1920, 24),
        RONGRTC_VIDEO_PROFILE_1080P_30f(1088, 1920, 30);

        /**
         * Builder.videoProfile reads these private fields directly, which Java allows because both
         * classes are nested in RongRTCConfig.
         */
        private int videoWidth, videoHeight, videoFps;

        RongRTCVideoProfile(int videoWidth, int videoHeight, int videoFps) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }
    }

    /**
     * 视频编码方式
     */
    public enum RongRTCVideoCodecs {
        VP8,
        H264
    }

    /**
     * These are the strings stored in connectionCodecs. VP9 has no matching RongRTCVideoCodecs
     * value, so the constructor never selects it.
     */
    public static final String CONNECTION_VIDEO_CODECS_VP8 = "VP8";
    public static final String CONNECTION_VIDEO_CODECS_VP9 = "VP9";
    public static final String CONNECTION_VIDEO_CODECS_H264 = "H264";
    private RongRTCVideoProfile videoProfile;
    private RongRTCVideoCodecs videoCodecs;
    private boolean enableTinyStream;
    /**
     * The initializer runs before the constructor body, and the constructor only overwrites it for
     * H264 or VP8. With no codec chosen, it therefore stays H264.
     */
    private String connectionCodecs = CONNECTION_VIDEO_CODECS_H264;

    /**
     * Like the size fields below, these initializers are replaced in the constructor by the
     * Builder's values, so a default only takes effect if it is changed in Builder.
     */
    private int minRate = 100;
    private int maxRate = 500;
    /**
     * No Builder value or setter feeds this flag, so it keeps its false initializer.
     */
    private boolean isVideoClosed = false;

    // 摄像头的朝向
    private int cameraDisplayOrientation = 0;
    private int frameOrientation = -1;
    private double audioBitratePercent = 0.8;

    /**
     * 480P_15f_1 gives 480 x 640 at 15 fps. The constructor overwrites these with the Builder's
     * size, which starts from the same preset.
     */
    private int videoWidth = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
    private int videoHeight = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
    private int videoFps = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoFps();

    /**
     * Reads the Builder once at build time. Every copied field is a primitive or an enum, so later
     * Builder calls do not change a config that is already built.
     */
    private RongRTCConfig(Builder builder) {
        videoWidth = builder.videoWidth;
        videoHeight = builder.videoHeight;
        videoFps = builder.videoFps;
        videoProfile = builder.videoProfile;
        videoCodecs = builder.videoCodecs;
        enableTinyStream = builder.enableTinyStream;

        minRate = builder.minRate;
        maxRate = builder.maxRate;
        cameraDisplayOrientation = builder.cameraDisplayOrientation;
        frameOrientation = builder.frameOrientation;
        audioBitratePercent = builder.audioBitratePercent;
        // Maps the enum to its string, so videoCodecs(VP8) gives "VP8". When the Builder never got
        // a codec (null), neither branch runs and the H264 default stands.
        if (builder.videoCodecs == RongRTCVideoCodecs.H264) {
            connectionCodecs = CONNECTION_VIDEO_CODECS_H264;
        } else if (builder.videoCodecs == RongRTCVideoCodecs.VP8) {
            connectionCodecs = CONNECTION_VIDEO_CODECS_VP8;
        }
    }

    /**
     * Only stores the profile. videoWidth, videoHeight and videoFps keep their values, because
     * only Builder.videoProfile copies a preset's dimensions.
     */
    public void setVideoProfile(RongRTCVideoProfile videoProfile) {
        this.videoProfile = videoProfile;
    }

    /**
     * Sets width apart from videoProfile, so the stored profile and the actual size can disagree
     * afterwards.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    /**
     * Null when the Builder never received a codec, even though getConnectionCodecs then reports
     * H264.
     */
    public RongRTCVideoCodecs getVideoCodecs() {
        return videoCodecs;
    }

    /**
     * Null unless Builder.videoProfile was given a non-null preset, or setVideoProfile was called.
     */
    public RongRTCVideoProfile getVideoProfile() {
        return videoProfile;
    }

    public boolean isEnableTinyStream() {
        return enableTinyStream;
    }

    public String getConnectionCodecs() {
        return connectionCodecs;
    }

    public int getMinRate() {
        return minRate;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public boolean isVideoClosed() {
        return isVideoClosed;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public int getCameraDisplayOrientation() {
        return cameraDisplayOrientation;
    }

    public double getAudioBitratePercent() {
        return audioBitratePercent;
    }

    public int getFrameOrientation() {
        return frameOrientation;
    }

    /**
     * Each setter returns this for chaining, and any setting not given keeps the default declared
     * on its field.
     */
    public static class Builder {
        private int videoWidth = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
        private int videoHeight = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
        private int videoFps = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoFps();
        private boolean isAudioOnly;
        private RongRTCVideoCodecs videoCodecs;
        private boolean enableTinyStream;
        private int minRate = 100;
        private int maxRate = 500;
        private RongRTCVideoProfile videoProfile;

        private int cameraDisplayOrientation = 0;

        private int frameOrientation = -1;
        private double audioBitratePercent = 0.8;


        /**
         * 音频模式
         *
         * @param isAudioOnly 音频模式，默认是AV模式，该属性暂不生效
         * @return Builder
         */
        public Builder setAudioOnly(boolean isAudioOnly) {
            this.isAudioOnly = isAudioOnly;
            return this;
        }

        /**
         * 视频编码方式，为 null 时忽略
         *
         * @param videoCodecs 设置视频编码方式
         * @return Builder
         */
        public Builder videoCodecs(RongRTCVideoCodecs videoCodecs) {
            // A null argument leaves any codec chosen earlier in place instead of clearing it.
            if (videoCodecs == null) {
                return this;
            }
            this.videoCodecs = videoCodecs;
            return this;
        }

        /**
         * 基本不改动
         *
         * @param enableTinyStream 默认关闭
         * @return Builder
         */
        public Builder enableTinyStream(boolean enableTinyStream) {
            this.enableTinyStream = enableTinyStream;
            return this;
        }

        /**
         * 设置最小码率，并标记为自定义码率
         *
         * @param minRate 最小码率
         * @return Builder
         */
        public Builder setMinRate(int minRate) {
            this.minRate = minRate;
            // customRate is a static flag on RongRTCUtils shared by all Builders. Once either rate
            // setter runs, later videoProfile calls on any Builder skip setDefaultRate.
            RongRTCUtils.customRate = true;
            return this;
        }

        /**
         * 设置最大码率，并标记为自定义码率
         *
         * @param maxRate 最大码率
         * @return Builder
         */
        public Builder setMaxRate(int maxRate) {
            // Raises the same shared flag as setMinRate, so calling it before videoProfile keeps
            // the default rates from being applied.
            this.maxRate = maxRate;
            RongRTCUtils.customRate = true;
            return this;
        }

        /**
         * 按实际情况设置
         *
         * @param cameraDisplayOrientation 摄像头的朝向
         * @return Builder
         */
        public Builder setCameraDisplayOrientation(int cameraDisplayOrientation) {
            this.cameraDisplayOrientation = cameraDisplayOrientation;
            return this;
        }

        /**
         * 采集方向
         *
         * @param frameOrientation 采集方向
         * @return Builder
         */
        public Builder setFrameOrientation(int frameOrientation) {
            this.frameOrientation = frameOrientation;
            return this;
        }

        /**
         * 分辨率设置；未自定义码率时同时设置默认码率
         *
         * @param videoProfile 预定好的分辨率参数。 {@link RongRTCVideoProfile}，参数包含宽、高、帧率。
         * @return Builder
         */
        public Builder videoProfile(RongRTCVideoProfile videoProfile) {
            // A null argument is ignored and keeps the previous profile, size and fps.
            if (videoProfile == null) {
                return this;
            }
            this.videoProfile = videoProfile;
            // Overwrites the size and fps with the preset's values. For example, 720P_24f sets
            // width 720, height 1280 and fps 24.
            videoHeight = videoProfile.videoHeight;
            videoWidth = videoProfile.videoWidth;
            videoFps = videoProfile.videoFps;
            // Call order matters: default rates for the preset apply only if no rate setter has
            // run yet, on this or any other Builder. setDefaultRate is not given this Builder, so
            // this Builder's minRate and maxRate stay as they were.
            if (!RongRTCUtils.customRate)
                RongRTCUtils.setDefaultRate(videoProfile);
            return this;
        }

        /**
         * @param audioBitratePercent 音频码率比率
         * @return Builder
         */
        public Builder setAudioBitratePercent(double audioBitratePercent) {
            this.audioBitratePercent = audioBitratePercent;
            return this;
        }


        /**
         * Each call makes a new config from the Builder's current state, so one Builder can
         * produce several configs.
         */
        public RongRTCConfig build() {
            return new RongRTCConfig(this);
        }
    }


}
