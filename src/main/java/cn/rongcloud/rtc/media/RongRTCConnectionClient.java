/*
 * Owns one peer connection for the user id given at construction, built from the factory and
 * config held by the local source manager, and passes its ICE, stream and close events to a
 * RongRTCConnectionEvents listener, tagged with that id. Negotiation is offer first:
 * exchangeRemoteSDP creates a local offer, sends it through the media signal client, and applies
 * the answer through setRemoteDescription, which first rewrites the SDP with preferCodec to put
 * the configured codec first and add bitrate hints. Remote streams are recorded in a map from
 * track id to stream label. A one-second stats loop on its own handler thread hands that map to
 * StatusReportParser. Most connection state is read and changed under the instance lock, and
 * close() clears the map, stops the loop, disposes the connection and notifies the listener.
 */
package cn.rongcloud.rtc.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.media.http.RTCErrorCode;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RongRTCConnectionClient {
    private static final String TAG = "RongRTCConnectionClient";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * Sent with every listener callback so the receiver can tell which client raised it.
     */
    public String userID;
    private String VIDEO_TYPE_SCREEN = "_screen";
    private final PCObserver pcObserver = new PCObserver();
    SessionDescription localSdp;
    private OfferStatus offerStatus = OfferStatus.DONE;
    private RongRTCConnection mRongRTCConnection;
    /**
     * Checked before creating the connection, creating offers, setting remote SDP and reporting
     * errors; while it is true, reportError forwards nothing.
     */
    private boolean isError;
    /**
     * Set false when the connection is created and set true by each createOffer call.
     */
    private boolean isInitiator;
    /**
     * A fresh queue is made with each connection; drainCandidates sets it to null once its
     * candidates are added.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    private RongRTCConnectionEvents events;
    private RongRTCConfig rongRTCConfig;
    /**
     * Rebuilt by each getSdpMediaConstraints call, so it holds the constraints of the latest
     * offer.
     */
    private MediaConstraints sdpMediaConstraints;
    private RongRTCConnectionFactory factory;
    public long streamtype;

    /**
     * Builds the connection at once. When the manager has no factory, mRongRTCConnection stays
     * null, so createOffer and setRemoteDescription report errors and addStream and removeStream
     * return false.
     */
    public RongRTCConnectionClient(String USER_ID, RongRTCConnectionEvents mMediaEvents) {
        this.userID = USER_ID;
        this.events = mMediaEvents;
        this.factory = RongRTCLocalSourceManager.getInstance().getFactory();
        this.rongRTCConfig = RongRTCLocalSourceManager.getInstance().getRongRTCConfig();
        createRongRTCConnectionInternal();
    }

    /**
     * Creates the connection with DTLS-SRTP key agreement turned off and an empty ICE server list.
     */
    private void createRongRTCConnectionInternal() {
        if (this.factory != null && !this.isError) {
            FinLog.d(TAG, "Create RongRTC connection.");
            this.queuedRemoteCandidates = new LinkedList<>();
            MediaConstraints pcConstraints = new MediaConstraints();
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(false)));
            FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(false));
            List<RongRTCConnection.IceServer> iceServers = new ArrayList<>();
            RongRTCConnection.RTCConfiguration rtcConfig = new RongRTCConnection.RTCConfiguration(iceServers);
            // TCP candidates on, all media bundled on one transport, RTCP muxed with RTP as a
            // requirement, gathering kept running after the first round, an ECDSA key, and no
            // external encryption, which the factory is also told below.
            rtcConfig.tcpCandidatePolicy = RongRTCConnection.TcpCandidatePolicy.ENABLED;
            rtcConfig.bundlePolicy = RongRTCConnection.BundlePolicy.MAXBUNDLE;
            rtcConfig.rtcpMuxPolicy = RongRTCConnection.RtcpMuxPolicy.REQUIRE;
            rtcConfig.continualGatheringPolicy = RongRTCConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.keyType = RongRTCConnection.KeyType.ECDSA;
            rtcConfig.externalEncryptType = RongRTCConnection.ExternalEncryptType.ExternalEncryptNone;
            // Assigned under the instance lock because addStream, createOffer,
            // setRemoteDescription and close read the field under that same lock.
            synchronized (this) {
                this.mRongRTCConnection = this.factory.createRongRTCConnection(rtcConfig, pcConstraints, this.pcObserver);
                FinLog.d(TAG, "RongRTC connection created." + this.mRongRTCConnection);
            }
            this.isInitiator = false;
            this.factory.setExternalEncrypt(false);
            Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
            return;
        }
        // Reached when there is no factory or isError is already set; the client then has no
        // connection.
        FinLog.e(TAG, "RongRTCConnectionFactory is not created");
    }

    /**
     * Runs the full exchange: create and set a local offer, send it to the signal server, then set
     * the returned answer as the remote description; only then is onSuccess called.
     */
    public void exchangeRemoteSDP(final ExchangSDPCallBack exchangSDPCallBack) {
        FinLog.i(TAG, "exchangeRemoteSDP()");
        createOffer(false, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            public void onLocalSdpSetSuccess(final SessionDescription localSdp) {
                FinLog.i(TAG, "onLocalSdpSetSuccess() localSdp " + localSdp.type + "\n" + localSdp.description);
                // The offer goes out for the room that CenterManager holds at the moment the local
                // SDP is set.
                RongMediaSignalClient.getInstance().sendSDPOffer(CenterManager.getInstance().getRongRTCRoom(), localSdp, new ExchangeSDPCallback() {
                    @Override
                    public void onSuccess(final SessionDescription remoteSdp, final List<MediaResourceInfo> publishMediaInfoList) {
                        FinLog.i(TAG, "sendSDPOffer onSuccess()");
                        setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                            public void onRemoteSdpSetSuccess() {
                                FinLog.i(TAG, "onRemoteSdpSetSuccess() remoteSdp " + remoteSdp.type + "\n" + remoteSdp.description);
                                // The media info list comes from the signal server reply, not from
                                // the answer SDP.
                                exchangSDPCallBack.onSuccess(publishMediaInfoList);
                            }

                            public void onRemoteSetError(String err_msg) {
                                FinLog.e(TAG, "setRemoteDescription error: " + err_msg);
                                // A failure to apply the answer is reported as
                                // RongRTCCodeInitError, as is a local SDP failure below.
                                exchangSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "sendSDPOffer onFailed errorCode " + errorCode);
                        // Signalling failures keep the error code from the signal client.
                        exchangSDPCallBack.onFailed(errorCode);
                    }
                });
            }

            public void onLocalSetError(String err_msg) {
                FinLog.e(TAG, "onLocalSetError error: " + err_msg);
                exchangSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeInitError);
            }
        });
    }

    /**
     * Result of exchangeRemoteSDP; onFailed gets either the signal client's code or
     * RongRTCCodeInitError when setting local or remote SDP fails.
     */
    public interface ExchangSDPCallBack {
        void onFailed(RTCErrorCode rTCErrorCode);

        void onSuccess(List<MediaResourceInfo> list);
    }

    /**
     * localStream must not be null, since its audio track list is read before the lock. Returns
     * false when there is no connection, for example after close().
     */
    public boolean addStream(MediaStream localStream) {
        Log.i(TAG, "audioTracks.size() = " + localStream.audioTracks.size());
        synchronized (this) {
            if (this.mRongRTCConnection != null) {
                this.mRongRTCConnection.addStream(localStream);
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false, and does nothing, when the connection was never created or is already
     * disposed.
     */
    public boolean removeStream(MediaStream localStream) {
        synchronized (this) {
            if (this.mRongRTCConnection != null) {
                this.mRongRTCConnection.removeStream(localStream);
                return true;
            }
            return false;
        }
    }

    /**
     * Clears the track map first so stats parsed after this point see no tracks, then tears down
     * the connection.
     */
    public synchronized void close() {
        this.userIdTrackIdMap.clear();
        closeInternal();
    }

    private boolean isClosing = false;

    private void closeInternal() {
        synchronized (this) {
            // Guards against a nested close from the same thread, for example one made from the
            // onRongRTCConnectionClosed callback; the lock is reentrant, so only this flag stops
            // it.
            if (this.isClosing) {
                return;
            }
            this.isClosing = true;
            if (this.mRongRTCConnection != null) {
                FinLog.d(TAG, "trying to close RongRTC connetion: " + this.mRongRTCConnection.getClass().toString());
                // Stops the stats loop: drops the pending mReport, quits the looper so the report
                // thread ends, and clears isReporting.
                if (this.reportHandler != null) {
                    this.reportHandler.removeCallbacks(this.mReport);
                    this.reportHandler.getLooper().quit();
                    this.isReporting = false;
                }
                this.mRongRTCConnection.dispose();
                this.mRongRTCConnection = null;
                FinLog.d(TAG, "RongRTC connection closed.");
            }
            // The listener is notified and then dropped, so a second close() sends no second
            // closed event.
            if (this.events != null) {
                this.events.onRongRTCConnectionClosed(this.userID);
            }
            this.events = null;
            this.isClosing = false;
        }
    }

    /**
     * Logs every error but forwards it to the listener only while isError is false.
     */
    private void reportError(String errorMessage) {
        FinLog.e(TAG, "RongRTC connection error: " + errorMessage);
        if (!this.isError) {
            this.events.onRongRTCConnectionError(this.userID, errorMessage);
        }
    }

    /**
     * Asks to receive both audio and video, and sets IceRestart to true or false explicitly
     * instead of leaving it out.
     */
    private MediaConstraints getSdpMediaConstraints(boolean iceRestart) {
        this.sdpMediaConstraints = new MediaConstraints();
        this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (iceRestart) {
            this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        } else {
            this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
        }
        return this.sdpMediaConstraints;
    }

    /**
     * Fails at once through the listener when there is no connection, isError is set, or a close
     * is in progress; otherwise the local SDP observer receives the offer and reports through the
     * same listener.
     */
    public void createOffer(boolean iceRestart, RongRTCLocalSdpObserver.SdpLocalSetListener listener) {
        synchronized (this) {
            if (this.mRongRTCConnection == null || this.isError) {
                listener.onLocalSetError("mRongRTCConnection == null");
                return;
            }
            FinLog.d(TAG, " Create OFFER");
            this.isInitiator = true;
            if (!this.isClosing) {
                this.mRongRTCConnection.createOffer(new RongRTCLocalSdpObserver(this.rongRTCConfig, this.mRongRTCConnection, listener), getSdpMediaConstraints(iceRestart));
            } else {
                listener.onLocalSetError("isClosing == true");
            }
        }
    }

    public void setRemoteDescription(SessionDescription sdp, RongRTCRemoteSdpObserver.SdpSetRemoteListener remoteListener) {
        synchronized (this) {
            // A closed or closing connection reports an error, so a caller such as
            // exchangeRemoteSDP still gets its failure.
            if (this.mRongRTCConnection == null || this.isError || this.isClosing) {
                FinLog.e(TAG, "blinkConnection == null，放弃本次设置");
                remoteListener.onRemoteSetError("mRongRTCConnection == null");
                return;
            }
            // True only before any remote description is applied, so preferCodec adds the start
            // bitrate hint on the first answer only, unless VIDEOMODE asks for it again.
            boolean bitRateForTheFirstTime = this.mRongRTCConnection.getRemoteDescription() == null;
            String sdpDescription = sdp.description;
            // The codec named in the config is preferred on the video media line (isAudio is
            // false).
            String preferredDescription = preferCodec(this.rongRTCConfig, sdpDescription, this.rongRTCConfig.getConnectionCodecs(), false, bitRateForTheFirstTime);
            SessionDescription sdpRemote = new SessionDescription(sdp.type, preferredDescription);
            if (!this.isClosing) {
                this.mRongRTCConnection.setRemoteDescription(new RongRTCRemoteSdpObserver(this.rongRTCConfig, this.mRongRTCConnection, remoteListener), sdpRemote);
            }
        }
    }

    // Moves the given codec to the front of the media line and appends bitrate hints to the SDP.
    public static String preferCodec(RongRTCConfig rongRTCConfig, String sdpDescription, String codec, boolean isAudio, boolean bitRateForTheFirstTime) {
        // SDP lines should end in CRLF; when splitting on CRLF gives a single line, the text is
        // split on LF instead and joined again with CRLF.
        String[] lines = sdpDescription.split("\r\n");
        if (lines.length == 1) {
            String[] lfLines = sdpDescription.split("\n");
            if (lfLines.length > 0) {
                StringBuilder sdpWithCorrectLinebreaks = new StringBuilder();
                for (String line : lfLines) {
                    sdpWithCorrectLinebreaks.append(line).append("\r\n");
                }
                sdpDescription = sdpWithCorrectLinebreaks.toString();
                lines = sdpDescription.split("\r\n");
            }
        }
        int mLineIndex = -1;
        String codecRtpMap = null;
        // Matches a whole rtpmap line for the codec and captures its payload type; the codec text
        // is put into the pattern as is. For codec VP8, "a=rtpmap:96 VP8/90000" gives 96.
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        String candidateDescription = "a=candidate";
        String bitRateFormatStringMin = "\r\na=fmtp:%s x-google-min-bitrate=%d;";
        String bitRateFormatStringMax = "\r\nb=AS:%d";
        String startBitRateFormatString = "x-google-start-bitrate=%d";
        String mVideoTag = "a=mid:video";
        // Records the index of the media line, taking the last one that matches, and edits the
        // other lines in place.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                if (lines[i].startsWith(mVideoTag)) {
                    // Appends a bandwidth line after a=mid:video through the embedded CRLF; with a
                    // max rate of 1000 the next line becomes "b=AS:1000".
                    lines[i] = lines[i] + String.format(bitRateFormatStringMax, rongRTCConfig.getMaxRate());
                }
                if (lines[i].startsWith(candidateDescription)) {
                    FinLog.d(TAG, lines[i]);
                }
                // Any line containing extmap:5 is blanked here and later dropped, because empty
                // lines are skipped when the lines are joined.
                if (lines[i].contains("extmap:5")) {
                    lines[i] = "";
                }
                Matcher rtpmapMatcher = codecPattern.matcher(lines[i]);
                if (rtpmapMatcher.matches()) {
                    codecRtpMap = rtpmapMatcher.group(1);
                    // Adds an fmtp line after the matched rtpmap; with payload 96 and min rate 200
                    // it reads "a=fmtp:96 x-google-min-bitrate=200;".
                    bitRateFormatStringMin = String.format(bitRateFormatStringMin, codecRtpMap, rongRTCConfig.getMinRate());
                    StringBuffer sb = new StringBuffer(bitRateFormatStringMin);
                    // The start bitrate is the integer mean of max and min, so 1000 and 200 give
                    // x-google-start-bitrate=600. VIDEOMODE is a static flag and is cleared after
                    // one use.
                    if (bitRateForTheFirstTime || RongRTCUtils.VIDEOMODE) {
                        int media_startbitrate = (rongRTCConfig.getMaxRate() + rongRTCConfig.getMinRate()) / 2;
                        startBitRateFormatString = String.format(startBitRateFormatString, media_startbitrate);
                        sb.append(startBitRateFormatString);
                        RongRTCUtils.VIDEOMODE = false;
                    }
                    lines[i] = lines[i] + sb.toString();
                }
            }
        }
        // Without a media line or a matching rtpmap the edits made so far are still kept: the
        // lines are joined without the blanked ones and returned with no reordering.
        if (mLineIndex == -1 || codecRtpMap == null) {
            StringBuilder sdpNew = new StringBuilder();
            for (String line : lines) {
                if (!TextUtils.isEmpty(line)) {
                    sdpNew.append(line).append("\r\n");
                }
            }
            sdpDescription = sdpNew.toString();
        }
        if (mLineIndex == -1) {
            FinLog.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            FinLog.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        FinLog.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
        // The first three tokens (m=video, port, protocol) are kept. Then the chosen payload type
        // is placed first, and the others follow in their original order without it.
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length <= 3) {
            FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        } else {
            StringBuilder newMLine = new StringBuilder();
            int origLineIndex = 0;
            newMLine.append(origLineParts[origLineIndex++]).append(" ");
            newMLine.append(origLineParts[origLineIndex++]).append(" ");
            newMLine.append(origLineParts[origLineIndex++]).append(" ");
            // For "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with payload 98 the new line is "m=video
            // 9 UDP/TLS/RTP/SAVPF 98 96 97".
            newMLine.append(codecRtpMap);
            while (origLineIndex < origLineParts.length) {
                if (!origLineParts[origLineIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origLineIndex]);
                }
                origLineIndex++;
            }
            lines[mLineIndex] = newMLine.toString();
            FinLog.d(TAG, "Change media description: " + lines[mLineIndex]);
        }
        // Joins with CRLF and skips empty lines, so blanked extmap lines vanish while the CRLFs
        // embedded in appended text become separate lines.
        StringBuilder sdpPreferCodec = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                sdpPreferCodec.append(line).append("\r\n");
            }
        }
        return sdpPreferCodec.toString();
    }

    /**
     * Adds every queued remote candidate and then drops the queue, so a second call does nothing.
     * It takes no lock and needs a non-null connection.
     */
    private void drainCandidates() {
        if (this.queuedRemoteCandidates != null) {
            FinLog.d(TAG, "Add " + this.queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : this.queuedRemoteCandidates) {
                this.mRongRTCConnection.addIceCandidate(candidate);
            }
            this.queuedRemoteCandidates = null;
        }
    }

    /**
     * Reads the fields without the instance lock, so the answer may already be stale when the
     * caller uses it.
     */
    public boolean isConnectionAvailable() {
        return this.mRongRTCConnection != null && !this.isClosing;
    }

    private Timer IceTimer = null;
    private static final long ICE_CONNECT_PERIOD = 10000L;
    private int IceConnectTimes = 0;

    /**
     * Receives connection callbacks and turns them into listener events tagged with userID.
     */
    private class PCObserver implements RongRTCConnection.Observer {

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(userID, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(userID, candidates);
        }

        @Override
        public void onSignalingChange(RongRTCConnection.SignalingState newState) {
            FinLog.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(RongRTCConnection.IceConnectionState newState) {
            FinLog.e(TAG, "IceConnectionState: " + newState);
            // Only CONNECTED, DISCONNECTED and FAILED reach the listener; FAILED is reported the
            // same way as DISCONNECTED, and other states are only logged.
            if (newState == RongRTCConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected(userID);
            } else if (newState == RongRTCConnection.IceConnectionState.DISCONNECTED || newState == RongRTCConnection.IceConnectionState.FAILED) {
                events.onIceDisconnected(userID);
            }
        }

        @Override
        public void onIceGatheringChange(RongRTCConnection.IceGatheringState newState) {
            FinLog.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Starts the stats loop before taking the lock, and only when a stats listener is
            // registered.
            if (statusReportParser != null && StatusReportParser.eventsListener != null) {
                getStats();
            }
            synchronized (RongRTCConnectionClient.this) {
                if (mRongRTCConnection == null || isError) {
                    return;
                }
                // Streams with more than one audio or video track, or labelled "default", are
                // reported as errors and are not mapped.
                if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1 || "default".equals(stream.label())) {
                    reportError("Weird-looking stream: " + stream);
                    return;
                }
                String userId = stream.label();
                FinLog.d(TAG, "onAddStream!!  userId == " + userId);
                if (stream.audioTracks.size() == 1) {
                    AudioTrack remoteAudioTrack = stream.audioTracks.get(0);
                    String trackId = remoteAudioTrack.id();
                    // The map is keyed by track id and holds the stream label, which the stats
                    // parser uses to tie reports to users.
                    userIdTrackIdMap.put(trackId, userId);
                }
                if (stream.videoTracks.size() == 1) {
                    VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                    userIdTrackIdMap.put(remoteVideoTrack.id(), userId);
                    MediaType mediaType = MediaType.VIDEO;
                    String realStreamLabel = userId;
                    String tag = "";
                    if (!TextUtils.isEmpty(userId)) {
                        // Stream labels have the form "<userId>_<tag>"
                        int mark = userId.lastIndexOf('_');
                        // Splits at the last '_'. "u1_screen" gives label "u1" and tag
                        // "screen", and "u1_" gives tag "". A leading '_' or no '_' keeps the
                        // whole label with an empty tag.
                        if (mark > 0 && mark < userId.length()) {
                            realStreamLabel = userId.substring(0, mark);
                            if (mark < userId.length() - 1) {
                                tag = userId.substring(mark + 1, userId.length());
                            }
                        }
                    }
                    // The listener gets the label without its tag and the tag separately; the
                    // media type is always VIDEO here.
                    events.onVideoTackAdded(realStreamLabel, tag, mediaType, remoteVideoTrack);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            synchronized (RongRTCConnectionClient.this) {
                FinLog.i(TAG, "onRemoveStream()!! userId = " + stream.label());
                if (stream.audioTracks.size() != 0) {
                    userIdTrackIdMap.remove(stream.audioTracks.get(0).id());
                }
                if (stream.videoTracks.size() != 0) {
                    userIdTrackIdMap.remove(stream.videoTracks.get(0).id());
                }
            }
        }

        @Override
        public void onDataChannel(DataChannel dc) {
            // Any data channel opened by the remote side is reported as a connection error.
            reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
        }

        /**
         * Renegotiation requests and added tracks are ignored; remote media is handled only
         * through onAddStream.
         */
        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /**
     * The renderer is attached only while the connection exists and no close is in progress.
     */
    public void renderVideoTrack(VideoTrack videoTrack, VideoRenderer renderer) {
        synchronized (this) {
            if (!this.isClosing && this.mRongRTCConnection != null) {
                videoTrack.addRenderer(renderer);
            }
        }
    }

    /**
     * Starts the stats thread once, then a polling loop one second later unless one is already
     * running. It is called on each added stream, and isReporting stops a second loop from being
     * started.
     */
    private void getStats() {
        if (this.mRongRTCConnection != null && !this.isError) {
            if (this.reportThread == null) {
                this.reportThread = new HandlerThread("reportStats-Thread");
                this.reportThread.start();
            }
            if (!this.isReporting) {
                this.reportHandler = new Handler(this.reportThread.getLooper());
                this.reportHandler.postDelayed(this.mReport, 1000L);
                this.isReporting = true;
            }
        }
    }

    // Polls connection stats once a second while a stats listener is registered.
    private Runnable mReport = new Runnable() {
        @Override
        public void run() {
            synchronized (RongRTCConnectionClient.this) {
                if (mRongRTCConnection != null && null != statusReportParser) {
                    if (StatusReportParser.eventsListener != null) {
                        // The stats results arrive later in statsObserver, not in this call; the
                        // return value only says whether the request was accepted.
                        boolean success = mRongRTCConnection.getStats(statsObserver, null);
                        if (!success) {
                            FinLog.e(TAG, "getStats() returns false!");
                        }
                        // Reschedules itself every second while a listener is registered. Once the
                        // listener or the connection is gone, it stops; a later getStats() starts
                        // it again.
                        reportHandler.postDelayed(mReport, 1000L);
                    } else {
                        reportHandler.removeCallbacks(mReport);
                        isReporting = false;
                    }
                } else {
                    reportHandler.removeCallbacks(mReport);
                    isReporting = false;
                }
            }
        }
    };
    /**
     * Shared by the polling loop and the stats callback; the loop runs only while this parser is
     * non-null.
     */
    StatusReportParser statusReportParser = new StatusReportParser();
    private HandlerThread reportThread;
    private Handler reportHandler;
    /**
     * True while an mReport is scheduled; cleared when the loop stops itself or close() stops it.
     */
    private boolean isReporting;
    /**
     * Keys are track ids, values are stream labels; changed by onAddStream, onRemoveStream and
     * close() under the instance lock.
     */
    public HashMap<String, String> userIdTrackIdMap = new HashMap<>();
    /**
     * Moves each stats result onto the report thread before parsing it.
     */
    private StatsObserver statsObserver = new StatsObserver() {
        public void onComplete(final StatsReport[] reports) {
            reportHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The track map is read under the client lock that onAddStream, onRemoveStream
                    // and close() hold while they change it.
                    synchronized (RongRTCConnectionClient.this) {
                        statusReportParser.parse(reports, userIdTrackIdMap);
                    }
                }
            });
        }
    };

    /**
     * The two values offerStatus can hold; it starts as DONE.
     */
    enum OfferStatus {
        SENDING,
        DONE
    }
}
