package app.monitor;

import vn.quavator.quanlymaycon.child.CallManager;

/** Các bước ngắn chạy trên Runnable theo mode (CallManager). */
public final class CallActionRunner implements Runnable {
    public final int mode;

    public CallActionRunner(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CallManager.onRingTimeout();
                return;
            case 1:
                CallManager.INSTANCE.applyEarpieceRouting();
                return;
            // Routing is applied before the state switch.
            case 2: {
                // chuyển sang trạng thái đang gọi, ghi mốc bắt đầu nếu chưa có
                CallManager manager = CallManager.INSTANCE;
                manager.applyEarpieceRouting();
                CallManager.state = CallState.IN_CALL;
                // An existing start time is kept, so running this step again does not reset the
                // call timer.
                if (manager.getCallStartMs() == 0L) {
                    CallManager.callStartMs = System.currentTimeMillis();
                }
                // Listeners are notified only after both the state and the start time are set.
                manager.notifyState("\u0110ang n\u00f3i chuy\u1ec7n");
                return;
            }
        }
    }
}
