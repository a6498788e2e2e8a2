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
        // The mode fixes the target type: 0 is LockActivity, 1 is U1.b_2, any other is u1.q_2. A
        // mismatched target fails the cast.
        switch (mode) {
            case 0: {
                LockActivity activity = (LockActivity) target;
                // Network callbacks arrive off the main thread, so LockActivity work is posted
                // through runOnUiThread.
                activity.runOnUiThread(new LockAction(activity, 3));
                return;
            }
            case 1:
                ((U1.b_2) target).a.t();
                return;
            default:
                ((u1.q_2) target).f(true);
                return;
        }
    }

    @Override
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        switch (mode) {
            case 1:
                // In mode 1, a network that becomes unblocked is handled the same way as a newly
                // available one.
                if (!blocked) {
                    ((U1.b_2) target).a.t();
                }
                return;
            default:
                // Modes without a case here fall back to the empty base-class behaviour.
                super.onBlockedStatusChanged(network, blocked);
                return;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (mode) {
            case 0: {
                LockActivity activity = (LockActivity) target;
                activity.runOnUiThread(new LockAction(activity, 4));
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
                activity.runOnUiThread(new LockAction(activity, 5));
                return;
            }
            // Mode 2 reports loss with false, the counterpart of f(true) in onAvailable.
            case 2:
                ((u1.q_2) target).f(false);
                return;
            default:
                super.onLost(network);
                return;
        }
    }
}
