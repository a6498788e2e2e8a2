/*
 * Runnable that pushes a status string into CallActivity. With kind 0 it sets the status TextView,
 * rebuilds the controls for that status and schedules a refresh. Any other kind only rebuilds the
 * controls and leaves the text and the refresh untouched.
 */
package app.monitor;

import android.widget.TextView;

import vn.quavator.quanlymaycon.child.CallActivity;

/**
 * Updates [CallActivity]'s status text and rebuilds the controls. One [kind] per body.
 */
public final class CallStatusUpdater implements Runnable {
    public final int kind;
    public final CallActivity activity;
    public final String text;

    public CallStatusUpdater(CallActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        CallActivity callActivity = activity;
        String status = text;
        switch (kind) {
        case 0: {
            TextView textView = callActivity.statusText;
            // statusText may still be null if the view has not been built yet; the rebuild below
            // still runs.
            if (textView != null) textView.setText(status);
            callActivity.rebuildUi(status);
            callActivity.scheduleRefresh();
            return;
        }
        default: {
            callActivity.rebuildUi(status);
            return;
        }
        }
    }
}
