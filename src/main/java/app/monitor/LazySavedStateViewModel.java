/*
 * Each invocation posts a LockActionRunnable with kind 1 for the held activity through
 * runOnUiThread and returns Unit, so the cleanup list may invoke it from any thread. The kind
 * passed to the constructor is not stored.
 */
package app.monitor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import vn.quavator.quanlymaycon.child.LockActivity;

/**
 * The lock screen's entry in [LockEngine.cleanupActions], which run after every data update:
 * redraws the lock screen on the UI thread.
 */
public final class LazySavedStateViewModel implements Function0<Unit> {
    public final LockActivity activity;

    /** kind is the id the lock screen passes (0); there is one body. */
    public LazySavedStateViewModel(LockActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        activity.runOnUiThread(new LockActionRunnable(activity, 1));
        return Unit.INSTANCE;
    }
}
