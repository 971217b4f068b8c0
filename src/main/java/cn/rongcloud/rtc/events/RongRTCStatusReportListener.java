/*
 * Callback contract for media reports: received audio levels as a string map, local input level,
 * and connection statistics.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.engine.report.StatusReport;

import java.util.HashMap;

public interface RongRTCStatusReportListener {
    void onAudioReceivedLevel(HashMap<String,String> audioReportedLevel);
    void onAudioInputLevel(String audioInputLevel);
    void onConnectionStats(StatusReport statusReport);
}
