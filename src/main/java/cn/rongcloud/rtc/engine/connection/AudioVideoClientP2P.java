/*
 * Peer-to-peer call client that keeps one RongRTCConnectionClient per remote user id in a HashMap.
 * Lookup, removal, closing all connections and the in-call check all work from that map, so the
 * call counts as active exactly while the map has entries. Its connection event listener has empty
 * bodies, so events reaching it have no effect here.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.media.AudioVideoClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Iterator;

public class AudioVideoClientP2P extends AudioVideoClient {

    private static final String TAG = "AudioVideoClientP2P";

    /**
     * Keyed by remote user id; a value may be null, which closeRongRTCConnection skips.
     */
    private HashMap<String, RongRTCConnectionClient> rtcConnections = new HashMap<String, RongRTCConnectionClient>();

    /**
     * Closes each non-null connection, then clears the map. If a close throws, only the message is
     * logged, the remaining connections are not closed and the map keeps all its entries.
     */
    @Override
    protected void closeRongRTCConnection() {
        FinLog.d(TAG, "closing all peerconnecions !");

        if (rtcConnections.size() == 0) {
            FinLog.d(TAG, "no peerconnecion to close!");
            return;
        }

        try {
            RongRTCConnectionClient connection = null;
            for (Iterator<RongRTCConnectionClient> iter = rtcConnections.values().iterator(); iter.hasNext(); ) {
                connection = iter.next();
                if (connection != null) {
                    FinLog.d(TAG, "close peerconnecion: " + connection.userID);
                    connection.close();
                }
            }
            rtcConnections.clear();

            FinLog.d(TAG, "all peerconnecions have been closed!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Calls createRongRTCConnection when the id has no entry, then returns whatever the map holds
     * for the id, which is null whenever no entry exists.
     */
    @Override
    public RongRTCConnectionClient getRongRTCConnection(String userID) {

        FinLog.e(TAG, "初始化RongRTCConnectionFactory 失败！");

        if (!rtcConnections.containsKey(userID)) {
            createRongRTCConnection(userID);
        }

        return rtcConnections.get(userID);
    }

    private synchronized void createRongRTCConnection(String userId) {
        try {
            FinLog.d(TAG, "create peerconnecion for:" + userId);
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns at once for an unknown id; otherwise the key check inside getRongRTCConnection
     * passes, so it just fetches the stored client, which is closed before its entry is removed.
     */
    public void removeRongRTCConnection(String userID) {
        if (!rtcConnections.containsKey(userID)) {
            return;
        }

        FinLog.d(TAG, "removing peerconnecion for:" + userID);
        RongRTCConnectionClient connectionClient = getRongRTCConnection(userID);

        connectionClient.close();

        rtcConnections.remove(userID);
    }


    /**
     * True while the map has at least one entry, whatever its value; false again once
     * closeRongRTCConnection or removals have emptied it.
     */
    @Override
    public boolean isInCall() {
        return rtcConnections.size() == 0 ? false : true;
    }


    /**
     * All eight callbacks are empty, so errors, ICE changes, stats reports and new video tracks
     * are ignored by this class.
     */
    private RongRTCConnectionEvents rongRTCConnectionEvents = new RongRTCConnectionEvents() {

        @Override
        public void onRongRTCConnectionError(String userID, String description) {
        }

        @Override
        public void onIceCandidate(String userID, IceCandidate candidate) {

        }

        @Override
        public void onIceConnected(String userID) {

        }

        @Override
        public void onIceDisconnected(String userID) {

        }

        @Override
        public void onIceCandidatesRemoved(String userID, IceCandidate[] candidates) {

        }

        @Override
        public void onRongRTCConnectionClosed(String userID) {

        }

        @Override
        public void onRongRTCConnectionStatsReady(String userID, StatsReport[] reports) {
        }

        @Override
        public void onVideoTackAdded(String userID, String streamId, MediaType type, VideoTrack videoTrack) {
        }
    };
}
