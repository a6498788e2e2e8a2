/*
 * Asks for focus on whichever thread runs it, usually after being posted to the view; kind is not
 * stored, so every instance does the same.
 */
package app.tv;

import android.view.View;

/** Gives D-pad focus to a view; on a layout, focus lands on its first focusable child. */
public final class TvFocusTask implements Runnable {
    public final View view;

    /** kind is the id the lock screen passes (5); there is one body. */
    public TvFocusTask(View view, int kind) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.requestFocus();
    }
}
