package cn.rongcloud.rtc.engine.report;

/**
 * Connection figures of one stats poll: send and receive bit rates in kbps, worked out from the
 * byte counters' change since the previous poll.
 */
public class StatusReport {

    public long bitRateSend;
    public long bitRateRcv;

    @Override
    public String toString() {
        return "StatusReport{bitRateSend=" + bitRateSend + ", bitRateRcv=" + bitRateRcv + "}";
    }
}
