/* Stands in for the media engine: its log sink. The stand-in writes no engine log, so it only keeps the severity. */
package cn.rongcloud.rtc.core;

public class EngineCallbackLogSink {
    private final Logging.Severity severity;

    public EngineCallbackLogSink(Logging.Severity severity) {
        this.severity = severity;
    }
}
