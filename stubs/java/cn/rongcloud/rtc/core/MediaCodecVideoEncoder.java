/*
 * Stands in for the media engine: the H.264 hardware encoder check. True when
 * android.media.MediaCodecList has an H.264 encoder whose name starts with a prefix of
 * MediaCodecProperties.h264HwList and the SDK is at or above that entry's minSdk.
 */
package cn.rongcloud.rtc.core;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

public class MediaCodecVideoEncoder {

    private static final String H264_MIME_TYPE = "video/avc";

    public static boolean isH264HwSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !supportsH264(info)) {
                continue;
            }
            for (MediaCodecProperties.MediaCodecProperty property : MediaCodecProperties.h264HwList) {
                if (info.getName().startsWith(property.codecPrefix) && Build.VERSION.SDK_INT >= property.minSdk) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean supportsH264(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(H264_MIME_TYPE)) {
                return true;
            }
        }
        return false;
    }
}
