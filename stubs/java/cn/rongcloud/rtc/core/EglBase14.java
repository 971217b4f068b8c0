/* Stands in for the media engine: the EGL 1.4 check, true from SDK 17 on. */
package cn.rongcloud.rtc.core;

import android.os.Build;

public class EglBase14 {

    public static boolean isEGL14Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
