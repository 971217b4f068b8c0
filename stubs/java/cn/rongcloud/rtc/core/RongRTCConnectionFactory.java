/*
 * Stands in for the media engine: its factory of sources, tracks, streams and connections, with
 * the field trials and the audio recording. startAudioRecording writes the PCM that reaches the
 * audio input (RongRTCAudioRecord) from then on to the file, until stopAudioRecording.
 */
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RongRTCConnectionFactory {

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    private static volatile Context applicationContext;
    private static volatile String fieldTrials = "";

    private final Object recordingLock = new Object();
    private OutputStream recording;

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        applicationContext = context;
        return true;
    }

    /**
     * Trials come as "Name/Group/Name/Group/".
     */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString == null ? "" : fieldTrialsInitString;
    }

    /**
     * The group of the named trial, "" when it is not set.
     */
    public static String fieldTrialsFindFullName(String name) {
        String[] parts = fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (parts[i].equals(name)) {
                return parts[i + 1];
            }
        }
        return "";
    }

    public RongRTCConnectionFactory(Options options) {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public void setDefaultAgcConfig(int agcConfig) {
    }

    public void setExternalEncrypt(boolean enable) {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * Also makes the engine's audio input for the source (it attaches itself to CenterManager's
     * audio sender, if there is one).
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        AudioSource source = new AudioSource(this);
        new RongRTCAudioRecord(source);
        return source;
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(MediaStreamTrack.newTrack(id));
        source.addTrack(track);
        return track;
    }

    /**
     * The capturer is initialized with the new source as its observer.
     */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(null, applicationContext, source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(MediaStreamTrack.newTrack(id), null);
        source.addTrack(track);
        return track;
    }

    public RongRTCConnection createRongRTCConnection(RongRTCConnection.RTCConfiguration rtcConfig,
                                                     MediaConstraints constraints,
                                                     RongRTCConnection.Observer observer) {
        return new RongRTCConnection(observer);
    }

    /**
     * 0 when recording to the file has started, -1 when it can't be written. A recording already
     * running ends first.
     */
    public int startAudioRecording(String path) {
        synchronized (recordingLock) {
            stopAudioRecording();
            try {
                recording = new FileOutputStream(path);
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /**
     * 0 when a recording ended, -1 when nothing was recording or the file could not be closed.
     */
    public int stopAudioRecording() {
        synchronized (recordingLock) {
            if (recording == null) {
                return -1;
            }
            try {
                recording.close();
                return 0;
            } catch (IOException e) {
                return -1;
            } finally {
                recording = null;
            }
        }
    }

    void writeRecording(byte[] data, int size) {
        synchronized (recordingLock) {
            if (recording != null) {
                try {
                    recording.write(data, 0, size);
                } catch (IOException e) {
                    stopAudioRecording();
                }
            }
        }
    }

    public void dispose() {
        stopAudioRecording();
    }
}
