/*
 * Stands in for the media engine: its audio input, made by the factory with each audio source.
 * When CenterManager has an audio sender, the input attaches itself to it; PCM given to
 * sendAudioData goes to the source (the recording, the tracks and their input level).
 */
package cn.rongcloud.rtc.core.voiceengine;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;

public class RongRTCAudioRecord {

    private final AudioSource source;

    public RongRTCAudioRecord(AudioSource source) {
        this.source = source;
        RongRTCAudioSender audioSender = CenterManager.getInstance().getAudioSender();
        if (audioSender != null) {
            audioSender.setBlinkAudioRecord(this);
        }
    }

    /**
     * 16-bit little-endian PCM; size is the number of bytes of data to take.
     */
    public void sendAudioData(byte[] data, int size) {
        source.onAudioData(data, size);
    }
}
