package cn.rongcloud.rtc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RongRTCSystemUtils {

    private static final String TAG = "RongRTCSystemUtils";

    /**
     * Marks Android P's hidden-API warning as already shown, so its dialog does not appear. Any
     * failure (older or newer systems, no current ActivityThread) is logged and ignored.
     */
    public static void closeAndroidPDialog() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field warningShown = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
            warningShown.setAccessible(true);
            warningShown.setBoolean(activityThread, true);
        } catch (Throwable e) {
            FinLog.w(TAG, "closeAndroidPDialog: " + e);
        }
    }
}
