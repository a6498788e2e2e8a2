/*
 * An error callback for building the outgoing offer. Any kind other than 1 is recorded as
 * "offer_setlocal_fail". In both cases finishCleanup runs with the message shown to the user, and
 * the error object itself is ignored.
 */
package app.monitor;

import android.content.Context;

import app.diag.StepLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import vn.quavator.quanlymaycon.child.CallManager;

/**
 * Failure handler of the outgoing offer: kind 1 for createOffer, kind 2 for
 * setLocalDescription(offer). Either records the step and ends the attempt.
 */
public final class CallSetupFailureHandler extends Lambda implements Function1 {
    public final Context context;
    public final int kind;

    public CallSetupFailureHandler(Context context, int kind) {
        // Arity 1 takes the single error argument.
        super(1);
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object error) {
        StepLogger.logStep(context, kind == 1 ? "offer_fail" : "offer_setlocal_fail");
        CallManager.INSTANCE.finishCleanup("Kh\u00f4ng t\u1ea1o \u0111\u01b0\u1ee3c offer.");
        return Unit.INSTANCE;
    }
}
