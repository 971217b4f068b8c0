/*
 * Callbacks for events on a connection to one remote user, each carrying that user's id: errors,
 * ICE candidates gathered or removed, ICE connect and disconnect, close, stats reports, and a
 * video track arriving with its stream tag and media type.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.MediaType;

public interface RongRTCConnectionEvents {

    void onRongRTCConnectionError(String userID, final String description);

    void onIceCandidate(String userID, final IceCandidate candidate);

    void onIceConnected(String userID);

    void onIceDisconnected(String userID);

    void onIceCandidatesRemoved(String userID, final IceCandidate[] candidates);

    void onRongRTCConnectionClosed(String userID);

    void onRongRTCConnectionStatsReady(String userID, final StatsReport[] reports);

    void onVideoTackAdded(String userID, String tag, MediaType videoType, VideoTrack videoTrack);
}
