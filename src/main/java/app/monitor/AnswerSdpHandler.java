/*
 * Drives the answering side of a WebRTC call through three callback stages chosen by `kind`. Kind
 * 1 runs once the remote description is set. It marks that state, flushes queued ICE candidates
 * and asks the PeerConnection for an answer, using a kind 0 handler as the success callback. Kind
 * 0 gets the created answer and applies it as the local description, passing a new kind 2 handler
 * that carries the answer. Kind 2 writes the answer SDP to the call document, marks the call
 * accepted and moves CallManager to IN_CALL. A null answer or a thrown exception records a
 * diagnostic step and declines the call.
 */
package app.monitor;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import com.google.firebase.firestore.FieldValue;

import app.data.DataRepository;
import app.diag.StepLogger;
import app.rtc.SdpObserverAdapter;
import vn.quavator.quanlymaycon.child.CallManager;

public final class AnswerSdpHandler extends Lambda implements Function1 {
    /**
     * Selects which stage `invoke` runs. The three-argument constructor fixes it at 2, and the
     * four-argument one takes it from the caller.
     */
    public final int kind;
    public final String familyId;
    public final String callDocId;
    /**
     * Holds a PeerConnection for kinds 0 and 1 and the answer SessionDescription for kind 2. Each
     * branch casts it to the type it expects, so a kind paired with the other type of value throws
     * ClassCastException.
     */
    public final Object connection;

    public AnswerSdpHandler(String familyId, String callDocId, SessionDescription sessionDescription) {
        super(1);
        this.kind = 2;
        this.familyId = familyId;
        this.callDocId = callDocId;
        this.connection = sessionDescription;
    }

    @Override
    public final Object invoke(Object sdp) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        // The argument is cast for every kind, though only kind 0 reads it.
        SessionDescription sessionDescription = (SessionDescription) sdp;
        switch (kind) {
            case 0: {
                // A null description cannot be applied, so the step is recorded as answer_null and
                // the call is declined instead of continuing.
                if (sessionDescription == null) {
                    Context context = CallManager.appContext;
                    if (context != null) {
                        try {
                            // Each diagnostic writes the step name and its wall-clock time to the
                            // qlmc_child preferences with a synchronous commit. A failed write is
                            // swallowed so it cannot interrupt the call flow, and the log line is
                            // emitted only when a context exists.
                            context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                    .putString("lastCallStep", "answer_null")
                                    .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                        } catch (Exception ignored) {
                        }
                        Log.i("CallDiag", "answer_null");
                    }
                    CallManager.INSTANCE.declineCall();
                } else {
                    Context context = CallManager.appContext;
                    if (context != null) {
                        try {
                            context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                    .putString("lastCallStep", "answer_ok")
                                    .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                        } catch (Exception ignored) {
                        }
                        Log.i("CallDiag", "answer_ok");
                    }
                    try {
                        ((PeerConnection) this.connection).setLocalDescription(new SdpObserverAdapter("setLocalDescription(answer)", new AnswerSdpHandler(this.familyId, this.callDocId, sessionDescription), CallStepHandler.setLocalFailHandler), sessionDescription);
                    } catch (Throwable t) {
                        // A synchronous throw is handled like an asynchronous failure: the step is
                        // recorded and the call declined.
                        Context failContext = CallManager.appContext;
                        if (failContext != null) {
                            try {
                                failContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                        .putString("lastCallStep", "answer_setlocal_throw")
                                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                            } catch (Exception ignored) {
                            }
                            Log.i("CallDiag", "answer_setlocal_throw");
                        }
                        CallManager.INSTANCE.declineCall();
                    }
                }
                return unit;
            }
            case 1:
                StepLogger.logStep(CallManager.appContext, "setremote_ok");
                // With remoteDescSet true, the ICE candidate handler adds later candidates
                // directly instead of putting them in pendingCandidates. That is why it is set
                // before the flush.
                CallManager.remoteDescSet = true;
                CallManager.INSTANCE.flushPendingCandidates();
                StepLogger.logStep(CallManager.appContext, "answer_create");
                try {
                    PeerConnection peerConnection = (PeerConnection) this.connection;
                    // The answer is created with empty MediaConstraints. Its success callback is a
                    // kind 0 handler bound to the same connection and call ids, and
                    // answerFailHandler declines the call on failure.
                    peerConnection.createAnswer(new SdpObserverAdapter("createAnswer", new AnswerSdpHandler(peerConnection, this.familyId, this.callDocId, 0), CallStepHandler.answerFailHandler), new MediaConstraints());
                } catch (Throwable t) {
                    Context context = CallManager.appContext;
                    if (context != null) {
                        try {
                            context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                    .putString("lastCallStep", "answer_create_throw")
                                    .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                        } catch (Exception ignored) {
                        }
                        Log.i("CallDiag", "answer_create_throw");
                    }
                    CallManager.INSTANCE.declineCall();
                }
                return unit;
            default: {
                Context context = CallManager.appContext;
                if (context != null) {
                    try {
                        context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "answer_sent")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "answer_sent");
                }
                // Reached only after setLocalDescription succeeded, so the SDP published here is
                // the one now applied locally.
                DataRepository repository = LockEngine.repository;
                // The answer is stored as a map with a type entry and an sdp entry taken from the
                // SessionDescription.
                HashMap answer = MapsKt.hashMapOf(new Pair[]{new Pair("type", "answer"), new Pair("sdp", ((SessionDescription) this.connection).description)});
                // One update writes the answer together with status accepted, this device's id as
                // acceptedBy and a server-side timestamp, so these fields change in a single
                // write.
                Map fields = MapsKt.mapOf(new Pair[]{new Pair("answer", answer), new Pair("status", "accepted"), new Pair("acceptedBy", repository.getDeviceId()), new Pair("answeredAt", FieldValue.serverTimestamp())});
                repository.updateCall(this.familyId, this.callDocId, fields);
                // State and start time change as soon as the update is requested, without waiting
                // for it to be confirmed. callStartMs uses local wall-clock time.
                CallManager.state = CallState.IN_CALL;
                CallManager.callStartMs = System.currentTimeMillis();
                // Notification 1002 is cancelled by id with a null tag.
                Context currentContext = CallManager.appContext;
                if (currentContext != null) {
                    try {
                        // A failure here is ignored and does not stop the state
                        // notification below.
                        currentContext.getSystemService(NotificationManager.class).cancel(null, 1002);
                    } catch (Throwable ignored) {
                    }
                }
                CallManager.INSTANCE.notifyState("\u0110ang n\u00f3i chuy\u1ec7n");
                return unit;
            }
        }
    }

    /**
     * Constructor for kinds 0 and 1, where `connection` is a PeerConnection.
     */
    public AnswerSdpHandler(PeerConnection peerConnection, String familyId, String callDocId, int kind) {
        super(1);
        this.kind = kind;
        this.connection = peerConnection;
        this.familyId = familyId;
        this.callDocId = callDocId;
    }
}
