/*
 * Static table of hardware video encoder properties for H.264, VP8 and VP9, plus a decoder block
 * list. Each entry pairs a codec-name prefix with the minimum Android SDK level it needs and the
 * bitrate adjustment mode to use. The H.264 and VP9 lists are fixed arrays built at class load,
 * while the VP8 list is rebuilt on every call because one entry depends on a field trial setting
 * read from RongRTCConnectionFactory.
 */
package cn.rongcloud.rtc.core;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class MediaCodecProperties {

    /**
     * Immutable record of one codec prefix, its minimum SDK level as a Build.VERSION_CODES value,
     * and its bitrate adjustment mode.
     */
    public static class MediaCodecProperty {
        public final BitrateAdjustmentType bitrateAdjustmentType;
        public final String codecPrefix;
        public final int minSdk;

        MediaCodecProperty(String prefix, int minSdk, BitrateAdjustmentType bitrateAdjustmentType) {
            this.codecPrefix = prefix;
            this.minSdk = minSdk;
            this.bitrateAdjustmentType = bitrateAdjustmentType;
        }
    }

    /**
     * How the encoder bitrate is to be handled: left as is, adjusted through the frame rate, or
     * adjusted dynamically.
     */
    public enum BitrateAdjustmentType {
        NO_ADJUSTMENT,
        FRAMERATE_ADJUSTMENT,
        DYNAMIC_ADJUSTMENT
    }

    /* ----------H264硬编列表----------*/
    //高通 hw h264
    public static final MediaCodecProperty qcomH264HwProperties = new MediaCodecProperty(
            "OMX.qcom.", Build.VERSION_CODES.KITKAT, BitrateAdjustmentType.NO_ADJUSTMENT);
    //三星 hw h264
    public static final MediaCodecProperty exynosH264HwProperties = new MediaCodecProperty(
            "OMX.Exynos.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.FRAMERATE_ADJUSTMENT);
    //全志 hw h264
    public static final MediaCodecProperty allwinnerH264HwProperties = new MediaCodecProperty(
            "OMX.allwinner.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.NO_ADJUSTMENT);
    //imgtec hw h264
    public static final MediaCodecProperty imgTOPAZH264HwProperties = new MediaCodecProperty(
            "OMX.IMG.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);
    //media tek hw h264
    public static final MediaCodecProperty mtkH264HwProperties = new MediaCodecProperty(
            "OMX.MTK.", Build.VERSION_CODES.KITKAT, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);
    //texas Instrument hw h264
    public static final MediaCodecProperty tiH264HwProperties = new MediaCodecProperty(
            "OMX.TI.", Build.VERSION_CODES.KITKAT, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);
    //hisi topaz hw h264
    public static final MediaCodecProperty hisiTOPAZH264HwProperties = new MediaCodecProperty(
            "OMX.hisi.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);
    //intel hw h264
    public static final MediaCodecProperty intelH264HwProperties = new MediaCodecProperty(
            "OMX.Intel.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);
    //s1 hw h264
    public static final MediaCodecProperty s1H264HwProperties = new MediaCodecProperty(
            "OMX.ARM.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);

    /**
     * Unlike most entries, this prefix and the one below have no trailing dot after the vendor
     * part.
     */
    public static final MediaCodecProperty rk_H264Properties = new MediaCodecProperty(
            "OMX.rk", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);

    public static final MediaCodecProperty amlogic_H264Properties = new MediaCodecProperty(
            "OMX.amlogic", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);


    /**
     * The array order (three LOLLIPOP-level entries first, then the rest) differs from declaration
     * order, and it is this order that code iterating the list sees.
     */
    public static final MediaCodecProperty[] h264HwList = {
            hisiTOPAZH264HwProperties,
            intelH264HwProperties,
            s1H264HwProperties,
            qcomH264HwProperties,
            exynosH264HwProperties,
            allwinnerH264HwProperties,
            imgTOPAZH264HwProperties,
            mtkH264HwProperties,
            tiH264HwProperties,
            rk_H264Properties,
            amlogic_H264Properties
    };



    /* ----------VP8硬编列表----------*/
    //qcom vp8
    public static final MediaCodecProperty qcomVp8HwProperties = new MediaCodecProperty("OMX.qcom.",
            Build.VERSION_CODES.KITKAT, BitrateAdjustmentType.NO_ADJUSTMENT);
    //EXYNOS vp8硬编
    public static final MediaCodecProperty exynosVp8HwProperties = new MediaCodecProperty(
            "OMX.Exynos.", Build.VERSION_CODES.M, BitrateAdjustmentType.DYNAMIC_ADJUSTMENT);
    //INTEL vp8
    public static final MediaCodecProperty intelVp8HwProperties = new MediaCodecProperty(
            "OMX.Intel.", Build.VERSION_CODES.LOLLIPOP, BitrateAdjustmentType.NO_ADJUSTMENT);

    /**
     * Builds a fresh array on each call, so callers may keep or change the result freely. Example:
     * when the field trial value for the Intel VP8 name equals exactly the string being compared,
     * the result has three entries in order qcom, Exynos, Intel; for any other value it has two.
     */
    public static MediaCodecProperty[] vp8HwList() {
        ArrayList<MediaCodecProperty> supported_codecs = new ArrayList<>();
        supported_codecs.add(qcomVp8HwProperties);
        supported_codecs.add(exynosVp8HwProperties);
        // The comparison is case sensitive and calls equals on the returned value, so this line
        // needs the lookup to return a non-null string.
        if (RongRTCConnectionFactory.fieldTrialsFindFullName("WebRTC-IntelVP8").equals("Enabled")) {
            supported_codecs.add(intelVp8HwProperties);
        }
        return supported_codecs.toArray(new MediaCodecProperty[supported_codecs.size()]);
    }



    /* ---------VP9硬编列表 ----------*/
    //qcomVp9HwProperties
    public static final MediaCodecProperty qcomVp9HwProperties = new MediaCodecProperty("OMX.qcom.",
            Build.VERSION_CODES.M, BitrateAdjustmentType.NO_ADJUSTMENT);
    //exynosVp9HwProperties
    public static final MediaCodecProperty exynosVp9HwProperties = new MediaCodecProperty(
            "OMX.Exynos.", Build.VERSION_CODES.M, BitrateAdjustmentType.NO_ADJUSTMENT);

    /**
     * Both VP9 entries require SDK level M and use no bitrate adjustment.
     */
    public static final MediaCodecProperty[] vp9HwList = { qcomVp9HwProperties, exynosVp9HwProperties};


    /**
     * Filled once at class load with three entries; it is a public, mutable ArrayList, so any code
     * may add to or clear it.
     */
    public static List<String> decoderBlackList;
    static {
        decoderBlackList = new ArrayList<>();
        decoderBlackList.add("vivo X5Pro D");
        decoderBlackList.add("PRO 7-S");
        decoderBlackList.add("COR-AL10");
    }

}
