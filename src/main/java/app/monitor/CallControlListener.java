package app.monitor;

import android.view.View;

import vn.quavator.quanlymaycon.child.CallManager;

/**
 * kind 0 answers, 1 answers and opens the call screen, 2 declines, and any other value ends the
 * call.
 */
public final class CallControlListener implements View.OnClickListener {
    public final int kind;

    public CallControlListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View it) {
        switch (kind) {
        case 0: {
            CallManager.INSTANCE.answerCall();
            return;
        }
        case 1: {
            // Trả lời ngay rồi mở màn hình cuộc gọi.
            CallManager mgr = CallManager.INSTANCE;
            mgr.answerCall();
            String callId = mgr.getCurrentCallId();
            // A null call id is passed on as an empty string.
            LockEngine.showCallUi(callId != null ? callId : "", mgr.getPeerName());
            return;
        }
        case 2: {
            // Từ chối ngay ở màn lock.
            CallManager.INSTANCE.declineCall();
            return;
        }
        default: {
            // Kết thúc cuộc gọi ngay từ màn lock.
            CallManager.INSTANCE.endCall();
            return;
        }
        }
    }
}
