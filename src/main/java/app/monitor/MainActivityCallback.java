/*
 * Delivers results into the MainActivity it holds, with `kind` choosing between resetting the
 * unlock-request form and passing a message send result to the UI thread.
 */
package app.monitor;

import android.widget.TextView;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import ui.ActivityRunnable;
import vn.quavator.quanlymaycon.child.MainActivity;

/**
 * Kind 0 ignores its argument and resets the form after syncing the unlock request session. Every
 * other kind treats the argument as a MessageSendResult.
 */
public final class MainActivityCallback extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // These direct view updates require that `invoke` is called on the main thread.
                // The default branch instead posts its work there itself.
                TextView reasonInput = mainActivity.reasonInput;
                reasonInput.setText("");
                LockEngine.syncUnlockRequestSession();
                mainActivity.refreshState();
                // Shows a short toast built from a string resource of the activity.
                Toast.makeText(mainActivity, mainActivity.getString(2131624114), Toast.LENGTH_SHORT).show();
                return unit;
            default:
                MessageSendResult result = (MessageSendResult) obj;
                // The ActivityRunnable, created with selector 4, carries the activity and the
                // result. runOnUiThread runs it immediately if already on the UI thread and posts
                // it otherwise.
                mainActivity.runOnUiThread(new ActivityRunnable(4, mainActivity, result));
                return unit;
        }
    }
}
