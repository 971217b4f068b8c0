package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RongRTCUtils {

    private static final String TAG = "RongRTCUtils";

    /**
     * Set once a builder gets a custom min or max rate; while set, videoProfile() no longer
     * applies the profile's default rate. CenterManager.releaseAll clears it.
     */
    public static boolean customRate = false;
    /**
     * When set, the next rtpmap match in RongRTCConnectionClient.preferCodec adds the start
     * bitrate again and clears the flag.
     */
    public static boolean VIDEOMODE = false;

    /**
     * Default rates (kbps) of the last profile given to setDefaultRate. Nothing reads them yet:
     * the builder keeps its own minRate and maxRate.
     */
    private static int defaultMinRate = 100;
    private static int defaultMaxRate = 500;

    private static final int DIV_SCALE = 10;

    /**
     * Stores the default min and max rate for the profile's size.
     */
    public static void setDefaultRate(RongRTCVideoProfile videoProfile) {
        int width = videoProfile.getVideoWidth();
        if (width <= 144) {
            defaultMinRate = 80;
            defaultMaxRate = 200;
        } else if (width <= 240) {
            defaultMinRate = 100;
            defaultMaxRate = 300;
        } else if (width <= 368) {
            defaultMinRate = 100;
            defaultMaxRate = 400;
        } else if (width <= 480) {
            defaultMinRate = 100;
            defaultMaxRate = 500;
        } else if (width <= 720) {
            defaultMinRate = 200;
            defaultMaxRate = 1000;
        } else {
            defaultMinRate = 400;
            defaultMaxRate = 2000;
        }
        FinLog.i(TAG, "setDefaultRate " + videoProfile + " minRate=" + defaultMinRate + ",maxRate=" + defaultMaxRate);
    }

    /**
     * v1 / v2 rounded half up to ten decimal places. A zero divisor throws ArithmeticException.
     */
    public static double div(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, DIV_SCALE, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Drops the fraction (toward zero).
     */
    public static int getInt(double number) {
        return (int) number;
    }
}
