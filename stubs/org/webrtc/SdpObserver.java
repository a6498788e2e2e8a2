// Stand-in for the WebRTC Android SDK (org.webrtc): the SDP result callback, as the app calls it.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
