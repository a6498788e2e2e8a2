/*
 * Shared callback for LockActivity. As an activity result it starts an outgoing call when the
 * result is true, and as a Task failure listener it shows the request-failed toast. That is the
 * same toast LockButtonListener shows when no unlock request could be created.
 */
package app.monitor;

import android.content.Context;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnFailureListener;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.LockActivity;

/**
 * ok must be non-null, or the unboxing throws. Only true starts a call; false is ignored.
 */
public final class UnlockResultListener implements ActivityResultCallback<Boolean>, OnFailureListener {
    public final LockActivity activity;

    public UnlockResultListener(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean ok) {
        LockActivity lockActivity = this.activity;
        if (ok.booleanValue()) {
            lockActivity.startOutgoingCall();
        }
    }

    @Override
    public void onFailure(Exception exception) {
        Context lockActivity = this.activity;
        Toast.makeText(lockActivity, lockActivity.getString(R.string.toast_lock_request_failed), Toast.LENGTH_SHORT).show();
    }
}
