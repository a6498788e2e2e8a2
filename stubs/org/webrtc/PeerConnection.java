// Stand-in for the WebRTC Android SDK's PeerConnection (org.webrtc), an audio call with no media. Every
// callback comes on the factory's signaling thread: create* gives a plain text SDP, set* succeeds, the local
// description yields one host candidate on the loopback address, and once both descriptions are set the
// ICE state goes to CONNECTED. After close() nothing more is called back.
package org.webrtc;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }


    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    /** The SDK's callbacks. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final long sessionId = new Random().nextLong() & Long.MAX_VALUE;
    private final int port = 49152 + new Random().nextInt(16384);
    private final String loopback = InetAddress.getLoopbackAddress().getHostAddress();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    private void post(Runnable step) {
        factory.signalingThread.execute(() -> {
            if (!closed) step.run();
        });
    }

    private String sdp(SessionDescription.Type type) {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 " + loopback + "\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
                + "m=audio " + port + " UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 " + loopback + "\r\na=mid:0\r\na=sendrecv\r\n"
                + "a=setup:" + (type == SessionDescription.Type.OFFER ? "actpass" : "active") + "\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }

    /**
     * Ignores the constraints and always gives the fixed audio SDP from sdp(), so onCreateFailure
     * is never called.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp(SessionDescription.Type.OFFER))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
                return;
            }
            sdpObserver.onCreateSuccess(
                    new SessionDescription(SessionDescription.Type.ANSWER, sdp(SessionDescription.Type.ANSWER)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Takes any text without parsing it, so onSetFailure is never called. No
            // onSignalingChange or onIceGatheringChange fires, though the SDK fires both, and
            // exactly one host candidate follows the success.
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 " + loopback + " " + port + " typ host generation 0"));
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Takes any text, while the SDK reports onSetFailure for SDP it cannot parse, and no
            // onSignalingChange fires.
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Ignores the candidate and reports only whether close() has been called.
        return !closed;
    }

    /**
     * Does nothing, while the SDK adds the track and returns its RtpSender.
     */
    public void addTrack(MediaStreamTrack track) {
    }

    /** Outbound audio and the microphone source, with zero counts: the stand-in sends no media. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, Object> outbound = new HashMap<>();
            outbound.put("kind", "audio");
            outbound.put("bytesSent", BigInteger.ZERO);
            Map<String, Object> source = new HashMap<>();
            source.put("kind", "audio");
            source.put("audioLevel", 0.0);
            source.put("totalAudioEnergy", 0.0);
            Map<String, RTCStats> stats = new HashMap<>();
            stats.put("OT01A0", new RTCStats("outbound-rtp", outbound));
            stats.put("SA0", new RTCStats("media-source", source));
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        closed = true;
    }
}
