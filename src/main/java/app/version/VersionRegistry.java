/*
 * Forwards each CallManager event by posting a CallStatusUpdater on the UI thread. A state change
 * uses kind 1 with its reason, and a notice uses kind 0 with its message. The new state itself is
 * not passed to the activity.
 */
package app.version;

import app.monitor.CallEventListener;
import app.monitor.CallState;
import app.monitor.CallStatusUpdater;

import vn.quavator.quanlymaycon.child.CallActivity;

/** CallActivity's CallManager listener: applies each event to the screen on the UI thread. */
public final class VersionRegistry implements CallEventListener {
    public final CallActivity activity;

    public VersionRegistry(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(CallState state, String reason) {
        activity.runOnUiThread(new CallStatusUpdater(activity, reason, 1));
    }

    @Override
    public void onNotice(String message) {
        activity.runOnUiThread(new CallStatusUpdater(activity, message, 0));
    }
}
