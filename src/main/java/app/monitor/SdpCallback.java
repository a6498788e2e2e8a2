/*
 * Runs once createOffer has delivered its description. A null offer ends call setup through
 * finishCleanup. Otherwise the offer is set as the connection's local description, and only that
 * step's success callback has CallManager create the call document with familyId, myUid, childName
 * and the offer. A failure reported by setLocalDescription goes to CallSetupFailureHandler with
 * kind 2.
 */
package app.monitor;

import android.content.Context;

import app.diag.StepLogger;
import app.rtc.SdpObserverAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import vn.quavator.quanlymaycon.child.CallManager;

/**
 * Success handler of createOffer for an outgoing call: the offer is set as the local description,
 * and once that succeeds the call document is written with it.
 */
public final class SdpCallback extends Lambda implements Function1 {
    public final Context context;
    public final PeerConnection connection;
    public final String familyId;
    public final String myUid;
    public final String childName;

    public SdpCallback(Context context, PeerConnection connection, String familyId, String myUid, String childName) {
        super(1);
        this.context = context;
        this.connection = connection;
        this.familyId = familyId;
        this.myUid = myUid;
        this.childName = childName;
    }

    @Override
    public final Object invoke(Object obj) {
        SessionDescription offer = (SessionDescription) obj;
        if (offer == null) {
            StepLogger.logStep(context, "offer_null");
            // A null offer and a throw from setLocalDescription both end setup with this same
            // failure text.
            CallManager.INSTANCE.finishCleanup("Kh\u00f4ng t\u1ea1o \u0111\u01b0\u1ee3c offer.");
            return Unit.INSTANCE;
        }
        StepLogger.logStep(context, "offer_ok");
        try {
            // The call document is written only after the local description has been set, so the
            // offer it carries is one the connection has already applied.
            connection.setLocalDescription(new SdpObserverAdapter("setLocalDescription(offer)",
                    (Function1<Object, Unit>) ignored -> {
                        CallManager.INSTANCE.createCallDoc(familyId, myUid, childName, offer);
                        return Unit.INSTANCE;
                    },
                    new CallSetupFailureHandler(context, 2)), offer);
        } catch (Throwable t) {
            // A synchronous throw from setLocalDescription is handled like a null offer: the step
            // is logged and setup is cleaned up.
            StepLogger.logStep(context, "offer_setlocal_throw");
            CallManager.INSTANCE.finishCleanup("Kh\u00f4ng t\u1ea1o \u0111\u01b0\u1ee3c offer.");
        }
        return Unit.INSTANCE;
    }
}
