/*
 * Stands in for the media engine: the connection to the media server. Everything it answers, it
 * answers on its own thread, never inside the caller's call. Its offer has an m=audio and an
 * m=video section, each with one "a=msid:<stream label> <track id>" line per track of the added
 * streams; a remote description's msid lines become the remote streams (onAddStream, and
 * onRemoveStream for streams gone or changed). The first remote description also reports ICE
 * CONNECTED.
 */
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RongRTCConnection {

    public static class IceServer {
    }

    public enum TcpCandidatePolicy {
        ENABLED
    }

    public enum BundlePolicy {
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    public enum KeyType {
        ECDSA
    }

    public enum ExternalEncryptType {
        ExternalEncryptNone
    }

    public enum SignalingState {
    }

    /**
     * Only three states exist here, and only CONNECTED is ever reported, whereas a real peer
     * connection also has states such as NEW, CHECKING, COMPLETED and CLOSED.
     */
    public enum IceConnectionState {
        CONNECTED,
        DISCONNECTED,
        FAILED
    }

    public enum IceGatheringState {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public ExternalEncryptType externalEncryptType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        /**
         * This stub gathers no candidates, so it never calls onIceCandidate, onSignalingChange,
         * onIceGatheringChange or onAddTrack, unlike a real peer connection, which reports these.
         */
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String MSID = "a=msid:";
    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";

    private final Observer observer;
    private final ThreadPoolExecutor engineThread;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private long sessionVersion;
    // Used on the engine thread only: remote streams by label, and the "kind:trackId" list each
    // was made from.
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Set<String>> remoteStreamTracks = new LinkedHashMap<>();

    RongRTCConnection(Observer observer) {
        this.observer = observer;
        // One thread, in order; it ends when idle, so a forgotten connection holds no thread.
        engineThread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "RongRTCConnection");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        engineThread.allowCoreThreadTimeOut(true);
    }

    /**
     * Runs the task on the connection's thread unless the connection is closed by then.
     */
    void post(final Runnable task) {
        try {
            engineThread.execute(new Runnable() {
                @Override
                public void run() {
                    if (!closed) {
                        task.run();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Disposed: nothing more is answered.
        }
    }

    public boolean addStream(MediaStream stream) {
        if (!localStreams.contains(stream)) {
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * The constraints are ignored, and the offer has no ICE credentials, fingerprint or
     * candidates, which a real offer carries.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer()));
            }
        });
    }

    /**
     * The description is ignored and success is always reported; a real connection applies it and
     * calls onSetFailure for invalid text.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetSuccess();
            }
        });
    }

    /**
     * Any text of any type is accepted and reported as a success; a real connection checks the
     * description against its signaling state and can call onSetFailure.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean first = remoteDescription == null;
                remoteDescription = sdp;
                updateRemoteStreams(sdp.description);
                sdpObserver.onSetSuccess();
                if (first) {
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                }
            }
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate is dropped and true is returned, even before any remote description; a real
     * connection applies it and can return false.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    /**
     * Answers with one "ssrc" report per local and remote track; the track argument is not used.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(stats());
            }
        });
        return true;
    }

    /**
     * Nothing is answered after this.
     */
    public void close() {
        closed = true;
    }

    public void dispose() {
        close();
        localStreams.clear();
        try {
            engineThread.execute(new Runnable() {
                @Override
                public void run() {
                    for (MediaStream stream : remoteStreams.values()) {
                        disposeTracks(stream);
                    }
                    remoteStreams.clear();
                    remoteStreamTracks.clear();
                }
            });
        } catch (RejectedExecutionException e) {
            // Already disposed.
        }
        engineThread.shutdown();
    }

    private String offer() {
        StringBuilder audio = new StringBuilder();
        StringBuilder video = new StringBuilder();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                audio.append(MSID).append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                video.append(MSID).append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        sessionVersion++;
        return "v=0\r\n"
                + "o=- 0 " + sessionVersion + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "a=mid:audio\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + audio
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\n"
                + "a=mid:video\r\n"
                + "a=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:98 H264/90000\r\n"
                + video;
    }

    private void updateRemoteStreams(String sdp) {
        Map<String, Set<String>> found = new LinkedHashMap<>();
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.startsWith("m=" + AUDIO) ? AUDIO : line.startsWith("m=" + VIDEO) ? VIDEO : null;
            } else if (kind != null && line.startsWith(MSID)) {
                String[] parts = line.substring(MSID.length()).trim().split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                Set<String> tracks = found.get(parts[0]);
                if (tracks == null) {
                    tracks = new LinkedHashSet<>();
                    found.put(parts[0], tracks);
                }
                tracks.add(kind + ":" + parts[1]);
            }
        }
        for (String label : new ArrayList<>(remoteStreams.keySet())) {
            if (!remoteStreamTracks.get(label).equals(found.get(label))) {
                MediaStream gone = remoteStreams.remove(label);
                remoteStreamTracks.remove(label);
                observer.onRemoveStream(gone);
                disposeTracks(gone);
            }
        }
        for (Map.Entry<String, Set<String>> entry : found.entrySet()) {
            if (remoteStreams.containsKey(entry.getKey())) {
                continue;
            }
            MediaStream stream = new MediaStream(entry.getKey());
            for (String track : entry.getValue()) {
                String trackId = track.substring(track.indexOf(':') + 1);
                if (track.startsWith(AUDIO)) {
                    stream.addTrack(new AudioTrack(MediaStreamTrack.newTrack(trackId)));
                } else {
                    stream.addTrack(new VideoTrack(MediaStreamTrack.newTrack(trackId), this));
                }
            }
            remoteStreams.put(entry.getKey(), stream);
            remoteStreamTracks.put(entry.getKey(), entry.getValue());
            observer.onAddStream(stream);
        }
    }

    private static void disposeTracks(MediaStream stream) {
        for (AudioTrack track : stream.audioTracks) {
            track.dispose();
        }
        for (VideoTrack track : stream.videoTracks) {
            track.dispose();
        }
    }

    private StatsReport[] stats() {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                reports.add(report(reports.size(), "send", now, track, AUDIO, "bytesSent", "audioInputLevel"));
            }
            for (VideoTrack track : stream.videoTracks) {
                reports.add(report(reports.size(), "send", now, track, VIDEO, "bytesSent", null));
            }
        }
        for (MediaStream stream : remoteStreams.values()) {
            for (AudioTrack track : stream.audioTracks) {
                reports.add(report(reports.size(), "recv", now, track, AUDIO, "bytesReceived", "audioOutputLevel"));
            }
            for (VideoTrack track : stream.videoTracks) {
                reports.add(report(reports.size(), "recv", now, track, VIDEO, "bytesReceived", null));
            }
        }
        return reports.toArray(new StatsReport[reports.size()]);
    }

    private static StatsReport report(int index, String direction, double timestamp, MediaStreamTrack track,
                                      String mediaType, String bytesName, String levelName) {
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("googTrackId", track.id()));
        values.add(new StatsReport.Value("mediaType", mediaType));
        values.add(new StatsReport.Value(bytesName, String.valueOf(track.bytes.get())));
        if (levelName != null) {
            values.add(new StatsReport.Value(levelName, String.valueOf(track.audioLevel)));
        }
        return new StatsReport("ssrc_" + index + "_" + direction, "ssrc", timestamp,
                values.toArray(new StatsReport.Value[values.size()]));
    }
}
