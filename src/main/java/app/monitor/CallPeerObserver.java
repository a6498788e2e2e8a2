/*
 * Connects WebRTC's PeerConnection callbacks to Firestore call signalling and to CallManager's
 * state. Each local ICE candidate is queued in a static list, and sendCandidates writes one
 * document per candidate under families/{familyId}/calls/{callId}/candidates once both ids exist.
 * Candidates that arrive early stay queued, and because sendCandidates is public and static it can
 * be run again to flush them. Every access to the queue is posted to CallManager.mainHandler, so
 * the list needs no lock.
 */
package app.monitor;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import vn.quavator.quanlymaycon.child.CallManager;

/**
 * Observer of every call's PeerConnection. Local ICE candidates go to the call's candidates
 * collection, tagged with our role; ICE connected switches the call to IN_CALL and ICE failure
 * ends it. WebRTC calls back on its own thread, so the work is posted to the main thread.
 */
public final class CallPeerObserver implements PeerConnection.Observer {
    /** Local candidates not written yet; the caller gathers them before its call id exists. Main thread only. */
    private static final List<IceCandidate> unsent = new ArrayList<>();

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // The candidate is queued before the send is tried, so it is kept even when the ids are
        // not ready yet.
        CallManager.mainHandler.post(() -> {
            unsent.add(candidate);
            sendCandidates();
        });
    }

    /** Writes the unsent candidates once the call id is known; a finished call drops them. */
    public static void sendCandidates() {
        // An idle call drops the queue, so candidates of a finished call never reach a later one.
        if (CallManager.state == CallState.IDLE) {
            unsent.clear();
            return;
        }
        String familyId = CallManager.INSTANCE.getCurrentFamilyId();
        String callId = CallManager.currentCallId;
        // With either id missing the queue is held back, not cleared.
        if (familyId == null || callId == null) return;
        CollectionReference candidates = LockEngine.repository.getFamilyCallRef(familyId)
                .document(callId).collection("candidates");
        for (IceCandidate c : unsent) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("from", CallManager.INSTANCE.getMyRole());
            doc.put("candidate", c.sdp);
            doc.put("sdpMid", c.sdpMid);
            // The index is stored as a long, since Firestore keeps whole numbers as 64-bit
            // integers.
            doc.put("sdpMLineIndex", (long) c.sdpMLineIndex);
            doc.put("createdAt", FieldValue.serverTimestamp());
            candidates.add(doc);
        }
        // The writes are issued without waiting, and the queue is emptied as soon as all are
        // issued.
        unsent.clear();
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            // CallActionRunner with kind 2 runs only while a call is set up, so a repeated
            // CONNECTED, or one after the call ended, does nothing.
            CallManager.mainHandler.post(() -> {
                // The callee's answer path has already moved the call to IN_CALL.
                if (CallManager.state != CallState.IDLE && CallManager.state != CallState.IN_CALL) new CallActionRunner(2).run();
            });
        } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            // Only FAILED ends the call; DISCONNECTED, CLOSED and the other states change nothing.
            CallManager.mainHandler.post(() -> CallManager.INSTANCE.endCall());
        }
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
