package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;

/**
 * Pushes externally produced audio bytes into a RongRTCAudioRecord and reports the sample rate and
 * channel count they were declared with.
 */
public class RongRTCAudioSender {

    private int sampleRate;

    private int channel;

    public RongRTCAudioSender(int sample, int channel) {
        this.sampleRate = sample;
        // Only 1 or 2 channels are kept; any other value leaves the field at 0, which getChannel
        // reports as 1. Example: new RongRTCAudioSender(48000, 6) gives getChannel() == 1.
        if (channel > 0 && channel <= 2)
            this.channel = channel;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        return channel == 0 ? 1 : channel;
    }

    RongRTCAudioRecord blinkAudioRecord;

    public void setBlinkAudioRecord(RongRTCAudioRecord blinkAudioRecord) {
        this.blinkAudioRecord = blinkAudioRecord;
    }

    /**
     * Without a record set, data is dropped without error.
     */
    public void send(byte[] data, int size) {
        if (blinkAudioRecord != null) {
            blinkAudioRecord.sendAudioData(data, size);
        }
    }
}
