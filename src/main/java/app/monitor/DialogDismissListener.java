/*
 * Tear-down for the lock screen's Wi-Fi dialog, run whenever that dialog is dismissed, whichever
 * button closed it. It unregisters the scan-results receiver if one is held and cancels the
 * pending scan timeout on the main handler. It then resets the dialog's view references and its
 * scan and connection flags on LockActivity, so the next open starts blank.
 */
package app.monitor;

import android.content.DialogInterface;

import app.receiver.AppReceiver;
import vn.quavator.quanlymaycon.child.LockActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final LockActivity activity;

    public DialogDismissListener(LockActivity lockActivity) {
        this.activity = lockActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        final LockActivity lockActivity = this.activity;
        if (lockActivity.wifiReceiver != null) {
            AppReceiver receiver = lockActivity.wifiReceiver;
            // The field is cleared before unregistering, so even if unregistering throws, no
            // receiver stays held; the error is dropped.
            lockActivity.wifiReceiver = null;
            try {
                lockActivity.unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
        }
        // Cancelled here so that a timeout queued by the last scan does not run after the dialog
        // is gone.
        lockActivity.mainHandler.removeCallbacks(lockActivity.scanTimeoutTask);
        lockActivity.pendingSsid = null;
        lockActivity.connecting = false;
        lockActivity.dialog = null;
        lockActivity.ssidInput = null;
        lockActivity.passwordInput = null;
        lockActivity.messageView = null;
        lockActivity.wifiListContainer = null;
        lockActivity.scanPending = false;
        // Zeroing lastScanMs lifts the 30-second rescan limit, so the next dialog can scan at
        // once.
        lockActivity.lastScanMs = 0L;
    }
}
