// Stand-in for the WebRTC Android SDK (org.webrtc.audio): the audio device module given to the factory.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
