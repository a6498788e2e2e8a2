// Stand-in for the WebRTC Android SDK (org.webrtc): the microphone source behind an AudioTrack (captures nothing).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
