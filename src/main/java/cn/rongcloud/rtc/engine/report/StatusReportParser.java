/*
 * Turns one stats poll into listener calls: it keeps only "ssrc" reports, sums their byte
 * counters, picks the local audio input level and maps remote audio output levels to stream
 * labels. The listener is one static field shared by every parser. Each parser instance keeps its
 * own previous counters and poll time, so bit rates are per connection and each parse call is
 * compared with the previous call on the same instance.
 */
package cn.rongcloud.rtc.engine.report;

import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;

/**
 * Reads the engine's "ssrc" stats reports and passes audio levels and bit rates to the registered
 * listener. One listener for all connections.
 */
public class StatusReportParser {

    private static final String TAG = "StatusReportParser";

    private static final String TYPE_SSRC = "ssrc";
    private static final String KEY_TRACK_ID = "googTrackId";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_BYTES_SENT = "bytesSent";
    private static final String KEY_BYTES_RECEIVED = "bytesReceived";
    private static final String KEY_AUDIO_INPUT_LEVEL = "audioInputLevel";
    private static final String KEY_AUDIO_OUTPUT_LEVEL = "audioOutputLevel";
    private static final String MEDIA_TYPE_AUDIO = "audio";

    /**
     * Static and public, so registering replaces the listener for all parsers at once.
     */
    public static RongRTCStatusReportListener eventsListener;

    private long lastBytesSent = 0;
    private long lastBytesReceived = 0;
    private long lastParseTime = 0;

    public static void registerStatusReportListener(RongRTCStatusReportListener listener) {
        eventsListener = listener;
    }

    /**
     * Clears only when the given listener is the current one, so an unregister from an older
     * listener does not drop a newer one.
     */
    public static void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        if (eventsListener == listener) {
            eventsListener = null;
        }
    }

    /**
     * @param reports        one stats poll of a connection
     * @param trackIdToLabel remote track id -> stream label, the key of onAudioReceivedLevel
     */
    public void parse(StatsReport[] reports, HashMap<String, String> trackIdToLabel) {
        // Read once into a local, so an unregister on another thread cannot null it between the
        // check and the calls. Returning here also leaves the stored counters and time untouched,
        // so the next delta reaches back to the last poll that had a listener.
        RongRTCStatusReportListener listener = eventsListener;
        if (listener == null || reports == null) {
            return;
        }
        long bytesSent = 0;
        long bytesReceived = 0;
        String audioInputLevel = null;
        HashMap<String, String> audioReceivedLevel = new HashMap<>();
        // Byte counts are summed over every ssrc report, audio and video alike; a value that is
        // not a decimal long makes Long.parseLong throw out of parse before any listener call.
        for (StatsReport report : reports) {
            if (!TYPE_SSRC.equals(report.type)) {
                continue;
            }
            HashMap<String, String> values = new HashMap<>();
            for (StatsReport.Value value : report.values) {
                values.put(value.name, value.value);
            }
            if (values.containsKey(KEY_BYTES_SENT)) {
                bytesSent += Long.parseLong(values.get(KEY_BYTES_SENT));
            }
            if (values.containsKey(KEY_BYTES_RECEIVED)) {
                bytesReceived += Long.parseLong(values.get(KEY_BYTES_RECEIVED));
            }
            if (!MEDIA_TYPE_AUDIO.equals(values.get(KEY_MEDIA_TYPE))) {
                continue;
            }
            // If several audio reports carry an input level, the last one in the array wins.
            if (values.containsKey(KEY_AUDIO_INPUT_LEVEL)) {
                audioInputLevel = values.get(KEY_AUDIO_INPUT_LEVEL);
            }
            // A track id missing from the map, or a null map, skips that track; two tracks with
            // one label keep the later level.
            String label = trackIdToLabel == null ? null : trackIdToLabel.get(values.get(KEY_TRACK_ID));
            if (label != null && values.containsKey(KEY_AUDIO_OUTPUT_LEVEL)) {
                audioReceivedLevel.put(label, values.get(KEY_AUDIO_OUTPUT_LEVEL));
            }
        }

        if (audioInputLevel != null) {
            listener.onAudioInputLevel(audioInputLevel);
        }
        // Called on every poll, with an empty map when no labelled remote audio was found.
        listener.onAudioReceivedLevel(audioReceivedLevel);

        // Bit rates need two polls; the first one only records the counters. bytes * 8 / ms is
        // kbit/s. A counter that went down (a stream was removed) counts as no traffic.
        long now = System.currentTimeMillis();
        long interval = now - lastParseTime;
        // Worked example: bytesSent 100000 then 125000 with polls 1000 ms apart gives 25000 * 8 /
        // 1000 = 200 kbps. Two polls in the same millisecond report nothing, yet the baseline
        // below still moves to the newer counters.
        if (lastParseTime > 0 && interval > 0) {
            StatusReport statusReport = new StatusReport();
            statusReport.bitRateSend = Math.max(0, bytesSent - lastBytesSent) * 8 / interval;
            statusReport.bitRateRcv = Math.max(0, bytesReceived - lastBytesReceived) * 8 / interval;
            FinLog.d(TAG, "parse " + statusReport);
            listener.onConnectionStats(statusReport);
        }
        lastBytesSent = bytesSent;
        lastBytesReceived = bytesReceived;
        lastParseTime = now;
    }
}
