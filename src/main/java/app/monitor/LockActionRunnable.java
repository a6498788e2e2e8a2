package app.monitor;

import android.app.AlertDialog;

import vn.quavator.quanlymaycon.child.LockActivity;

/**
 * Runnables posted by [LockActivity]. One [kind] per body.
 */
public final class LockActionRunnable implements Runnable {
    /**
     * kind 0 is the scan timeout, 1 and 2 update the lock state, 3 to 5 update the network label, and
     * any other value dismisses the Wi-Fi dialog.
     */
    public final int kind;
    public final LockActivity activity;

    public LockActionRunnable(LockActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LockActivity lockActivity = this.activity;
        switch (kind) {
        case 0: {
            // Làm mới danh sách nếu vẫn đang chờ kết quả quét.
            if (lockActivity.scanPending) {
              // Cleared before refreshing so each pending scan triggers at most one refresh. After
              // a dismiss, scanPending is false, so a late run does nothing.
              lockActivity.scanPending = false;
              lockActivity.renderWifiList(false);
            }
            return;
        }
        case 1: {
            lockActivity.refreshLockUi();
            return;
        }
        case 2: {
            lockActivity.refreshLockUi();
            return;
        }
        case 3: {
            lockActivity.updateNetworkLabel();
            return;
        }
        case 4: {
            lockActivity.updateNetworkLabel();
            return;
        }
        case 5: {
            lockActivity.updateNetworkLabel();
            return;
        }
        default: {
            AlertDialog dialog = lockActivity.dialog;
            // dialog is null when no Wi-Fi dialog is open.
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }
        }
    }
}
