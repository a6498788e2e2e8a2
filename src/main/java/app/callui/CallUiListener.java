/*
 * Hands CallManager events to the lock screen and runs all of its work on the UI thread through
 * runOnUiThread. A state change runs LockActionRunnable with kind 2 on the activity. A notice may
 * show a long toast and then redraws the lock screen through refreshLockUi.
 */
package app.callui;

import android.widget.Toast;

import app.monitor.CallEventListener;
import app.monitor.CallState;
import app.monitor.LockActionRunnable;

import vn.quavator.quanlymaycon.child.LockActivity;

/** The lock screen's CallManager listener: redraws the call boxes on the UI thread. */
public final class CallUiListener implements CallEventListener {
    public final LockActivity activity;

    /** kind is the id the lock screen passes (5); there is one body. */
    public CallUiListener(LockActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(CallState state, String reason) {
        activity.runOnUiThread(new LockActionRunnable(activity, 2));
    }

    /** Sent when a call ends: the notice is shown and the call boxes are hidden. */
    @Override
    public void onNotice(String message) {
        activity.runOnUiThread(() -> {
            // A null or empty notice skips only the toast, and refreshLockUi still runs, so the
            // call boxes are hidden either way.
            if (message != null && !message.isEmpty()) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            activity.refreshLockUi();
        });
    }
}
