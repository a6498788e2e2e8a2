/*
 * Sets MainActivity's views directly, so it must run on the UI thread; the kind argument is not
 * stored.
 */
package ui;

import android.widget.Toast;

import app.monitor.MessageSendResult;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.MainActivity;

/**
 * Shows a message send result on the main screen (run on the UI thread): the send button comes
 * back, a sent message clears the input, and a toast tells the result. kind is always 4.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final MessageSendResult result;

    public ActivityRunnable(int kind, MainActivity activity, MessageSendResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // The button is re-enabled and relabelled for every result, so the user can send again
        // after a failure.
        activity.msgSendBtn.setEnabled(true);
        activity.msgSendBtn.setText(activity.getString(R.string.main_msg_send));
        int text;
        if (result == MessageSendResult.SENT) {
            // The input is cleared only on SENT, so after any failure the text stays there for
            // another try.
            activity.msgInput.setText("");
            text = R.string.main_msg_sent;
        } else if (result == MessageSendResult.MSG_DISABLED) {
            text = R.string.main_msg_disabled;
        } else if (result == MessageSendResult.QUOTA_USED) {
            text = R.string.main_msg_quota;
        } else if (result == MessageSendResult.NO_NETWORK) {
            text = R.string.main_msg_no_network;
        } else {
            // FAILED, and any result not checked above, including null, gets the failed text.
            text = R.string.main_msg_failed;
        }
        Toast.makeText(activity, activity.getString(text), Toast.LENGTH_SHORT).show();
    }
}
