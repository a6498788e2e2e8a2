/*
 * Reposts itself on CallManager's main handler every RINGTONE_REPLAY_MS. The chain stops on its
 * own once the ringtone is cleared or the state leaves INCOMING, because it then returns without
 * posting again.
 */
package app.monitor;

import android.media.Ringtone;

import vn.quavator.quanlymaycon.child.CallManager;

/** Keeps the ringtone going while a call is ringing in: replays it when it has stopped. */
public final class RingtoneRepeater implements Runnable {
    @Override
    public final void run() {
        Ringtone ringtone = CallManager.ringtone;
        if (ringtone == null || CallManager.state != CallState.INCOMING) return;
        try {
            // Errors from isPlaying or play are swallowed, so the next poll is still scheduled.
            if (!ringtone.isPlaying()) ringtone.play();
        } catch (Exception ignored) {
        }
        CallManager.mainHandler.postDelayed(this, CallManager.RINGTONE_REPLAY_MS);
    }
}
