/*
 * Call controls: hang up, switch camera or speaker, mute audio or video, and get the connection
 * client for a user id.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.media.RongRTCConnectionClient;

public interface AudioVideoClientOperator {
    void hangup();

    void switchCamera();

    void switchSpeaker(boolean speaker);

    void muteAudio(boolean mute);

    void muteVideo(boolean mute);

    RongRTCConnectionClient getRongRTCConnection(String userID);

}
