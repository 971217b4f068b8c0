/*
 * Broadcast receiver that handles a connectivity broadcast when the active network is available
 * and connected: it classifies the network as Wi-Fi or mobile and forwards the result to the
 * pub/sub client. Loss of connectivity is logged but not forwarded.
 */
package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private String TAG = "NetworkConnectChangedReceiver";
    /**
     * Kept between broadcasts: a connected network that is neither Wi-Fi nor mobile leaves it
     * unchanged, so the previous type is sent again.
     */
    private NetState state = NetState.NONE;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            RLog.d(TAG, "intent : " + intent.toString());
            // If this throws, networkInfo stays null and the broadcast is handled as no network.
            networkInfo = connectivityManager.getActiveNetworkInfo();
            RLog.d(TAG, "network : " + (networkInfo != null ? (networkInfo.isAvailable() + " " + networkInfo.isConnected()) : "null"));
        } catch (Exception e) {
            RLog.e(TAG, "getActiveNetworkInfo Exception", e);
        }

        boolean network = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        // Returns before the notify, so listeners hear only of connected networks.
        if (!network) {
            FinLog.i(TAG, "network unAvailable");
            return;
        }
        FinLog.i(TAG, "networkInfo = " + networkInfo);
        // 有网络连接
        if (networkInfo == null) {
            state = NetState.NONE;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            state = NetState.WIFI;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            state = NetState.MOBILE;
        }
        RongRTCPubSubClient.getInstance().onNetStateChanged(state);   //通知网络状态发生变化
     }
}
