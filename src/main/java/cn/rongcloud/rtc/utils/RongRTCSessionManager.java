package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store kept in SharedPreferences (the device uuid lives here).
 */
public class RongRTCSessionManager {

    private static final String TAG = "RongRTCSessionManager";
    private static final String PREFERENCES_NAME = "RongRTCSession";

    private static RongRTCSessionManager instance = new RongRTCSessionManager();
    private SharedPreferences sharedPreferences;

    public static RongRTCSessionManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        FinLog.i(TAG, "init()");
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent or init has not run yet.
     */
    public String getString(String key) {
        if (sharedPreferences == null) {
            return null;
        }
        return sharedPreferences.getString(key, null);
    }

    public void put(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
