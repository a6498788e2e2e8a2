/*
 * A tick that reschedules itself, with the owner's type fixed by kind: kind 1 posts on the
 * activity's handler, and any other kind on a CommandService's main handler. The timer stops once
 * the call leaves IN_CALL, while the heartbeat always reposts itself until its callbacks are
 * removed.
 */
package timers;

import app.monitor.CallState;
import app.monitor.LockEngine;

import vn.quavator.quanlymaycon.child.CallActivity;
import vn.quavator.quanlymaycon.child.CallManager;
import vn.quavator.quanlymaycon.child.CommandService;

/**
 * kind 1: CallActivity's call timer, once a second while in a call. kind 2: CommandService's
 * heartbeat, once a minute: online status (itself throttled to 30 min) and the time-based lock
 * state.
 */
public final class TickRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public TickRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            CallActivity activity = (CallActivity) owner;
            CallManager manager = CallManager.INSTANCE;
            if (manager.getState() != CallState.IN_CALL) return;
            // A start time of zero or a missing timer view skips the update, but the tick is still
            // rescheduled.
            if (manager.getCallStartMs() > 0L && activity.timerText != null) {
                // Elapsed time is computed from the clock on every tick, so a late tick still
                // shows the right value.
                activity.timerText.setText(CallActivity.formatElapsed(System.currentTimeMillis() - manager.getCallStartMs()));
            }
            activity.handler.postDelayed(this, 1000L);
            return;
        }
        CommandService service = (CommandService) owner;
        service.writeOnlineStatus(false);
        // Schedules and timed locks change with time alone; refreshState runs when the decision
        // has flipped, so the lock screen is not relaunched every minute.
        Boolean lastLocked = LockEngine.INSTANCE.getLastLocked();
        // A null lastLocked means no decision has been recorded yet, so the state is refreshed;
        // with no appContext the check is skipped entirely.
        if (LockEngine.appContext != null
                && (lastLocked == null || lastLocked != LockEngine.shouldBeLocked(LockEngine.INSTANCE))) {
            LockEngine.refreshState();
        }
        service.mainHandler.postDelayed(this, 60_000L);
    }
}
