// Stand-in for the WebRTC Android SDK (org.webrtc): an SDP of a given type, as plain text.
package org.webrtc;

public class SessionDescription {
    /**
     * The SDK also has PRANSWER and ROLLBACK.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
