// Stand-in for the WebRTC Android SDK (org.webrtc): type of PeerConnection.Observer stream callbacks (never called here).
package org.webrtc;

public class MediaStream {
    private MediaStream() {
    }
}
