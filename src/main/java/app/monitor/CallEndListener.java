/*
 * Click handler for the decline and end buttons on CallActivity. With kind 0 it declines the
 * ringing call through the shared CallManager, and any other value ends the call. Every branch
 * then calls scheduleRefresh on the activity, so the screen can re-read the call state after the
 * change.
 */
package app.monitor;

import android.view.View;

import vn.quavator.quanlymaycon.child.CallActivity;
import vn.quavator.quanlymaycon.child.CallManager;

/**
 * Nút Từ chối/Kết thúc ở [CallActivity]. One [kind] per button.
 */
public final class CallEndListener implements View.OnClickListener {
    public final int kind;
    public final CallActivity activity;

    public CallEndListener(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        CallActivity callActivity = activity;
        switch (kind) {
        case 0: {
            CallManager.INSTANCE.declineCall();
            callActivity.scheduleRefresh();
            return;
        }
        case 1: {
            CallManager.INSTANCE.endCall();
            callActivity.scheduleRefresh();
            return;
        }
        default: {
            CallManager.INSTANCE.endCall();
            callActivity.scheduleRefresh();
            return;
        }
        }
    }
}
