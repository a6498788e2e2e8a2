/*
 * Network callback whose mode decides how events reach target. In mode 0, target must be a
 * LockActivity, and each availability, capability change or loss is moved onto its UI thread as a
 * LockActionRunnable with mode 3, 4 or 5. In any other mode, availability is ignored and the other
 * two events fall through to the base ConnectivityManager.NetworkCallback handling.
 */
package app.monitor;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import vn.quavator.quanlymaycon.child.LockActivity;

/** Callback mạng dùng chung; mode chọn đối tượng nhận sự kiện. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Object target;

    public NetworkWatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAvailable(Network network) {
        // Mode 0 is the only mode, and its target is a LockActivity.
        switch (mode) {
            case 0: {
                // The cast throws ClassCastException if a mode 0 watcher was built with a target
                // of another type.
                LockActivity activity = (LockActivity) target;
                // runOnUiThread moves the view work onto the UI thread, whatever thread delivers
                // the callback.
                activity.runOnUiThread(new LockActionRunnable(activity, 3));
                return;
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (mode) {
            case 0: {
                LockActivity activity = (LockActivity) target;
                // Each capability change posts its own mode 4 runnable, so repeated changes for
                // one network queue repeated UI updates.
                activity.runOnUiThread(new LockActionRunnable(activity, 4));
                return;
            }
            default:
                super.onCapabilitiesChanged(network, capabilities);
                return;
        }
    }

    @Override
    public void onLost(Network network) {
        switch (mode) {
            case 0: {
                LockActivity activity = (LockActivity) target;
                activity.runOnUiThread(new LockActionRunnable(activity, 5));
                return;
            }
            default:
                super.onLost(network);
                return;
        }
    }
}
