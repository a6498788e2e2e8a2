/*
 * One BroadcastReceiver class serves three owners, chosen by kind; each case casts owner, so the
 * owner must be of the type its kind expects. The receiver only routes each broadcast back into
 * its owner's methods.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vn.quavator.quanlymaycon.child.CommandService;
import vn.quavator.quanlymaycon.child.LockActivity;
import vn.quavator.quanlymaycon.child.MessageActivity;

/**
 * The app's runtime-registered receiver. kind 1: CommandService's state receiver; 2: Wi-Fi scan
 * results for the lock screen's Wi-Fi dialog; any other kind: screen on/off for MessageActivity.
 */
public final class AppReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public AppReceiver(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
        case 1: {
            // The network state is sticky: its first delivery at registration is not a change.
            if (isInitialStickyBroadcast()) return;
            // A change of network state writes the online status at once, so a write that failed
            // while offline is not left to wait out the 30-minute window.
            ((CommandService) owner).writeOnlineStatus(true);
            return;
        }
        case 2: {
            LockActivity activity = (LockActivity) owner;
            // The flags are updated before renderWifiList runs, so it sees the scan as finished.
            activity.scanPending = false;
            activity.scanDone = true;
            activity.renderWifiList(false);
            return;
        }
        default: {
            MessageActivity activity = (MessageActivity) owner;
            // Any action other than screen off is logged as screen on.
            activity.logEvent(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? "screen off" : "screen on");
            return;
        }
        }
    }
}
