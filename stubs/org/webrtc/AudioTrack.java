// Stand-in for the WebRTC Android SDK (org.webrtc): the local audio track (no audio is captured).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
