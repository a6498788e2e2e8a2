/*
 * Clears refreshScheduled first, so another refresh can be scheduled while this one runs. Then an
 * IDLE state finishes the activity, and any other state rebuilds its UI with a null argument.
 */
package tasks;

import app.monitor.CallState;

import vn.quavator.quanlymaycon.child.CallActivity;
import vn.quavator.quanlymaycon.child.CallManager;

/** CallActivity's delayed refresh: closes the screen once no call is left, else rebuilds it. */
public final class RefreshTask implements Runnable {
    public final CallActivity activity;

    public RefreshTask(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refreshScheduled = false;
        if (CallManager.INSTANCE.getState() == CallState.IDLE) {
            activity.finish();
        } else {
            activity.rebuildUi(null);
        }
    }
}
