/*
 * Serves MainActivity both as an activity-result callback and as a Task failure listener. Every
 * activity result makes the activity refresh its permissions, and any failure shows one fixed
 * string resource as a short toast.
 */
package app.monitor;

import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnFailureListener;

import vn.quavator.quanlymaycon.child.MainActivity;

/** Callback kết quả quyền / lỗi request ở MainActivity. */
public final class MainActionListener implements ActivityResultCallback, OnFailureListener {
    public final int mode;
    public final MainActivity activity;

    public MainActionListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        MainActivity activity = this.activity;
        // The result object is never read, and every mode, including unlisted ones, takes the same
        // action. Permission state is re-read from the activity rather than taken from the result.
        switch (mode) {
            case 1:
                activity.refreshPermissions();
                return;
            case 2:
                activity.refreshPermissions();
                return;
            case 3:
                activity.refreshPermissions();
                return;
            case 4:
                activity.refreshPermissions();
                return;
            default:
                activity.refreshPermissions();
                return;
        }
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is not read, so no error detail reaches the user.
        MainActivity activity = this.activity;
        // Any failure shows the same fixed message.
        Toast.makeText(activity, activity.getString(2131624113), Toast.LENGTH_SHORT).show();
    }
}
