/*
 * Polls WebRTC call statistics while a call is outgoing or in progress. Each run asks the shared
 * peer connection for stats, then reschedules itself on the call manager's main handler three
 * seconds later.
 */
package app.monitor;

import org.webrtc.PeerConnection;

import callbacks.SharedCallback;
import vn.quavator.quanlymaycon.child.CallManager;

public final class CallStatsPoller implements Runnable {
    public CallStatsPoller() {
    }

    public final void run() {
        CallManager callManager = CallManager.INSTANCE;
        // Rescheduling happens only inside this check, so the loop stops on the first run after
        // the state leaves OUTGOING and IN_CALL.
        if (callManager.getState() == CallState.OUTGOING || callManager.getState() == CallState.IN_CALL) {
            PeerConnection peerConnection = CallManager.pc;
            if (peerConnection != null) {
                try {
                    peerConnection.getStats(new SharedCallback(5));
                } catch (Throwable unused) {
                }
            }
            CallManager.mainHandler.postDelayed(this, 3000L);
        }
    }
}
