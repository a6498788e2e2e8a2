/*
 * Handles the arrival of a newly created outgoing call document. It first cancels the pending
 * call-document timeout. It then checks that the call is still live: CallManager must not be IDLE
 * and the current outgoing sequence must equal the one captured for this request. If so, it stores
 * the document id as the current call, records a call event, attaches listeners, sends gathered
 * ICE candidates and starts the ring timeout. Otherwise the new document is immediately marked
 * ended with reason cancelled_offline.
 */
package app.monitor;

import android.content.Context;
import android.util.Log;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;

import app.data.DataRepository;
import vn.quavator.quanlymaycon.child.CallManager;

public final class CallDocCreatedHandler extends Lambda implements Function1 {
    /**
     * Compared with CallManager.currentOutgoingSeq to tell whether this document still belongs to
     * the current outgoing call. For example, a captured 3 against a current 4 means a newer call
     * replaced it, so the else branch runs.
     */
    public final long sequence;
    public final String familyId;
    /**
     * Passed to recordEvent as the event time, rather than the time the document was created.
     */
    public final long sentAtMs;

    public CallDocCreatedHandler(long sequence, String familyId, long sentAtMs) {
        super(1);
        this.sequence = sequence;
        this.familyId = familyId;
        this.sentAtMs = sentAtMs;
    }

    @Override
    public final Object invoke(Object createdDoc) {
        DocumentReference documentRef = (DocumentReference) createdDoc;
        // Removed before the branch, so the timeout is cancelled whether or not the call is still
        // wanted.
        Runnable runnable = CallManager.callDocTimeoutRunnable;
        if (runnable != null) {
            CallManager.mainHandler.removeCallbacks(runnable);
        }
        CallManager.callDocTimeoutRunnable = null;
        CallManager callManager = CallManager.INSTANCE;
        // The call may have been ended or replaced while the document was being created
        if (callManager.getState() != CallState.IDLE && CallManager.currentOutgoingSeq == this.sequence) {
            Context context = CallManager.appContext;
            if (context != null) {
                try {
                    context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastCallStep", "calldoc_ok")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "calldoc_ok");
            }
            CallManager.currentCallId = documentRef.getId();
            Log.i("CallManager", "outgoing call created: " + documentRef.getId());
            LockEngine.repository.recordEvent("call", documentRef.getId(), this.sentAtMs);
            callManager.attachCallListeners(this.familyId, documentRef.getId());
            // Local ICE candidates gathered before the call id existed can now be written.
            CallPeerObserver.sendCandidates();
            // The ring timeout starts only now, so time spent creating the document does not count
            // toward RING_TIMEOUT_MS.
            CallManager.mainHandler.postDelayed(CallManager.ringTimeoutRunnable, CallManager.RING_TIMEOUT_MS);
        } else {
            Context context = CallManager.appContext;
            if (context != null) {
                try {
                    context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastCallStep", "calldoc_late_ended")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "calldoc_late_ended");
            }
            DataRepository repository = LockEngine.repository;
            String callId = documentRef.getId();
            // Only the document is closed, with a server timestamp. No listeners are attached and
            // currentCallId is left unchanged.
            repository.updateCall(this.familyId, callId, MapsKt.mapOf(new Pair[]{new Pair("status", "ended"), new Pair("endReason", "cancelled_offline"), new Pair("endedAt", FieldValue.serverTimestamp())}));
        }
        return Unit.INSTANCE;
    }
}
