// Stand-in for the WebRTC Android SDK (org.webrtc): receiver of PeerConnection.getStats results.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
