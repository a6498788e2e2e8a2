package app.monitor;

import android.content.DialogInterface;

/**
 * No-op `DialogInterface.OnClickListener` for the buttons of the lock screen's Wi-Fi dialog.
 */
public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    /**
     * Used for both Wi-Fi dialog buttons; the connect action is attached later by
     * DialogShowListener.
     */
    public NoOpDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No-op.
    }
}
