// Stand-in for the WebRTC Android SDK (org.webrtc): type of PeerConnection.Observer.onDataChannel (never called here).
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
