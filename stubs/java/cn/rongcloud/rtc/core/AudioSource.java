/*
 * Stands in for the media engine: an audio source. The engine's audio input (RongRTCAudioRecord)
 * passes PCM here; it goes to the factory's recording and to the source's enabled tracks, whose
 * byte count and input level (peak of 16-bit little-endian samples) it updates.
 */
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioSource {

    private final RongRTCConnectionFactory factory;
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    AudioSource(RongRTCConnectionFactory factory) {
        this.factory = factory;
    }

    void addTrack(AudioTrack track) {
        tracks.add(track);
    }

    /**
     * PCM from the engine's audio input.
     */
    public void onAudioData(byte[] data, int size) {
        if (disposed) {
            return;
        }
        factory.writeRecording(data, size);
        int peak = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            peak = Math.max(peak, Math.abs(sample));
        }
        for (AudioTrack track : tracks) {
            if (track.enabled()) {
                track.bytes.addAndGet(size);
                track.audioLevel = peak;
            } else {
                track.audioLevel = 0;
            }
        }
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
