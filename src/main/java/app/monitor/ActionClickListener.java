/*
 * Routes a click to one of four behaviours chosen by an integer kind fixed at construction, and
 * casts the untyped argument to the type that kind expects. The four behaviours are leaving a
 * blocked-app screen for the home screen, running a permission row's request callback, marking the
 * shown message read and closing its screen, or running a plain callback. The caller must pair
 * each kind with an argument of the matching type, or the cast throws at click time.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import vn.quavator.quanlymaycon.child.BlockedAppActivity;
import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.MainActivity;
import vn.quavator.quanlymaycon.child.MessageActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0, 1 and 2 are handled explicitly, and every other value
     * falls to the callback branch.
     */
    public final int kind;
    public final Object argument;

    public ActionClickListener(Object argument, int kind) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Object activityObject = this.argument;
                BlockedAppActivity activity = (BlockedAppActivity) activityObject;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Starts the home screen as a new task first and only then finishes this activity,
                // so the home launch is issued while the activity is still alive.
                Intent homeIntent = new Intent("android.intent.action.MAIN");
                homeIntent.addCategory("android.intent.category.HOME");
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(homeIntent);
                activity.finish();
                return;
            }
            case 1: {
                Object rowObject = this.argument;
                int flag = MainActivity.defaultFlag;
                PermissionRow row = (PermissionRow) rowObject;
                Intrinsics.checkNotNullParameter(row, "$row");
                row.request.invoke();
                return;
            }
            case 2: {
                Object activityObject = this.argument;
                MessageActivity activity = (MessageActivity) activityObject;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                DeviceDoc deviceDoc = LockEngine.deviceDoc;
                // The reader name defaults to this literal and is replaced only when a device
                // record exists and its child name is non-null.
                String name = "Bé";
                if (deviceDoc != null) {
                    String value = deviceDoc.getChildName();
                    if (value != null) {
                        name = value;
                    }
                }

                // An empty message id skips the read mark, but the toast, log and finish below
                // still run.
                if (activity.messageId.length() > 0) {
                    LockEngine.repository.markMessageRead(activity.messageId, name);
                }

                Toast.makeText(activity, activity.getString(2131624063), Toast.LENGTH_SHORT).show();
                activity.logEvent("finish via read button");
                activity.finish();
                return;
            }
            default: {
                Object callbackObject = this.argument;
                Function0 onClick = (Function0) callbackObject;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
        }
    }
}
