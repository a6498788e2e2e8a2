/*
 * Runs once the Wi-Fi dialog is shown and gives its positive button a LockButtonListener of kind
 * 4, which connects to Wi-Fi. This is done here because AlertDialog.getButton only returns the
 * button once the dialog has been shown.
 */
package app.monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;

import vn.quavator.quanlymaycon.child.LockActivity;

/** OnShowListener of the lock-screen Wi-Fi dialog: wires the dialog's positive button. */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final LockActivity activity;

    public DialogShowListener(AlertDialog dialog, LockActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        AlertDialog dialog = this.dialog;
        LockActivity lockActivity = this.activity;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new LockButtonListener(lockActivity, 4));
    }
}
