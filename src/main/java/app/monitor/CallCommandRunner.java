/*
 * Runs one CallManager call for a fixed callId when posted as a Runnable. Mode 0 reports the call
 * as ended, and every other mode, negatives included, sends the call's state info.
 */
package app.monitor;

import vn.quavator.quanlymaycon.child.CallManager;

/** Chạy lệnh CallManager theo mode trên một callId. */
public final class CallCommandRunner implements Runnable {
    public final int mode;
    public final String callId;

    public CallCommandRunner(String callId, int mode) {
        this.mode = mode;
        this.callId = callId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CallManager.postEnded(callId);
                return;
            default:
                CallManager.notifyStateInfo(callId);
                return;
        }
    }
}
