/* Stands in for the media engine: its logging switches. Tracing is accepted and does nothing. */
package cn.rongcloud.rtc.core;

import java.util.EnumSet;

public class Logging {

    public enum TraceLevel {
        TRACE_DEFAULT
    }

    public enum Severity {
        LS_NONE
    }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
    }
}
