/*
 * Handles the answer and decline actions of a call notification, reading the callId, familyId and
 * peerName extras with empty-string defaults. Answer opens CallActivity and then answers through
 * CallManager if the call is still incoming. Decline rejects an incoming call through CallManager.
 * Otherwise it marks the call document declined, with a server end timestamp, through
 * LockEngine.repository and cancels notification 1002.
 */
package vn.quavator.quanlymaycon.child;

import app.data.DataRepository;

import app.monitor.CallState;
import app.monitor.LockEngine;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.firestore.FieldValue;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("callId");
        if (callId == null) {
            callId = "";
        }
        String familyId = intent.getStringExtra("familyId");
        if (familyId == null) {
            familyId = "";
        }
        String peerName = intent.getStringExtra("peerName");
        if (peerName == null) {
            peerName = "";
        }
        String action = intent.getAction();
        if (action != null) {
            // The hash values only preselect one of the two action strings, and equals then
            // confirms the exact action.
            int hashCode = action.hashCode();
            if (hashCode != 518697027) {
                if (hashCode != 1289487089) {
                    return;
                }
                if (action.equals("vn.quavator.quanlymaycon.child.CALL_DECLINE")) {
                    // An incoming call is declined and the method returns here without cancelling
                    // the notification.
                    if (CallManager.INSTANCE.getState() == CallState.INCOMING) {
                        CallManager.INSTANCE.declineCall();
                        return;
                    }
                    try {
                        // The call document is updated only when both ids are non-empty, while the
                        // notification is cancelled in either case.
                        if (familyId.length() > 0 && callId.length() > 0) {
                            // Update failures are swallowed so that the notification is still
                            // cancelled.
                            try {
                                DataRepository repository = LockEngine.repository;
                                Pair[] fields = new Pair[3];
                                fields[0] = new Pair("status", "declined");
                                fields[1] = new Pair("endReason", "declined");
                                fields[2] = new Pair("endedAt", FieldValue.serverTimestamp());
                                repository.updateCall(familyId, callId, MapsKt.mapOf(fields));
                            } catch (Throwable ignored) {
                            }
                            context.getSystemService(NotificationManager.class).cancel(null, 1002);
                            return;
                        }
                        context.getSystemService(NotificationManager.class).cancel(null, 1002);
                    } catch (Throwable ignored) {
                    }
                }
            } else if (action.equals("vn.quavator.quanlymaycon.child.CALL_ANSWER")) {
                // The call screen opens first, and answerCall runs only while the state is still
                // INCOMING, so an already handled call is not answered again.
                CallActivity.launch(context, callId, peerName);
                if (CallManager.INSTANCE.getState() == CallState.INCOMING) {
                    CallManager.INSTANCE.answerCall();
                }
            }
        }
    }
}
