// Stand-in for the WebRTC Android SDK (org.webrtc): a local track; it carries no media here.
package org.webrtc;

public class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private volatile boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        // Always LIVE here, while the SDK reports ENDED once the track has ended.
        return State.LIVE;
    }
}
