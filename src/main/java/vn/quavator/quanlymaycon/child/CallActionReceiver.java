package vn.quavator.quanlymaycon.child;

import data.DataRepository;

import app.monitor.CallState;
import app.monitor.LockEngine;

import common.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import f2.d_2;

import g2.s_2;

import q.E_2;

import q1.p_2;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Missing extras become empty strings. Empty ids later skip the repository update.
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
            // The hash check only pre-filters; equals confirms the action, and any other action
            // returns without effect.
            int hashCode = action.hashCode();
            if (hashCode != -1360917769) {
                if (hashCode != -1143996739) {
                    return;
                }
                if (action.equals("vn.quavator.quanlymaycon.child.CALL_DECLINE")) {
                    // A call still ringing is declined through CallManager. Otherwise the stored
                    // call is marked declined, but only when both ids are present.
                    if (CallManager.INSTANCE.getState() == CallState.INCOMING) {
                        CallManager.INSTANCE.declineCall();
                        return;
                    }
                    try {
                        if (familyId.length() > 0 && callId.length() > 0) {
                            try {
                                DataRepository repository = LockEngine.repository;
                                d_2[] fields = new d_2[3];
                                fields[0] = new d_2("status", "declined");
                                fields[1] = new d_2("endReason", "declined");
                                q1.o_2 endedAt = p_2.b;
                                fields[2] = new d_2("endedAt", endedAt);
                                repository.updateCall(familyId, callId, s_2.k0(fields));
                            } catch (Throwable e10) {
                                Utils.toFailure(e10);
                            }
                            // Both decline paths cancel notification 1002 with no tag.
                            new E_2(context).b.cancel((String) null, 1002);
                            return;
                        }
                        new E_2(context).b.cancel((String) null, 1002);
                    } catch (Throwable e11) {
                        Utils.toFailure(e11);
                    }
                }
            } else if (action.equals("vn.quavator.quanlymaycon.child.CALL_ANSWER")) {
                // The call screen opens first; answerCall runs only if the state is still
                // INCOMING.
                Utils.openCallActivity(context, callId, peerName);
                if (CallManager.INSTANCE.getState() == CallState.INCOMING) {
                    CallManager.INSTANCE.answerCall();
                }
            }
        }
    }
}
