/*
 * Dispatches clicks for several screens from one class, using an integer kind to pick the branch
 * and two untyped slots whose types depend on that kind. The branches request an unlock for a
 * blocked app, toggle the call speaker, fill a Wi-Fi form, or mark a message read from the main
 * screen. Owner and argument are cast on each click, so a mismatched pair fails only when the
 * button is pressed. The second constructor is a shortcut that fixes the speaker-toggle kind.
 */
package app.monitor;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;


import kotlin.jvm.internal.Intrinsics;

import vn.quavator.quanlymaycon.child.BlockedAppActivity;
import vn.quavator.quanlymaycon.child.CallManager;
import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.LockActivity;
import vn.quavator.quanlymaycon.child.MainActivity;
import vn.quavator.quanlymaycon.child.MessageDoc;

public final class MultiClickListener implements View.OnClickListener {
    /**
     * 0 is the unlock request, 1 the speaker toggle, 2 a Wi-Fi name string, 3 a Wi-Fi entry; any
     * other value is treated as the message branch.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    public MultiClickListener(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        Object argument = this.argument;
        switch (this.kind) {
            case 0: {
                Object ownerObject = this.owner;
                BlockedAppActivity activity = (BlockedAppActivity) ownerObject;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Button reqBtn = (Button) argument;
                Intrinsics.checkNotNullParameter(reqBtn, "$reqBtn");
                // When an unlock request is already approved the click does nothing; otherwise a
                // request carrying this app's package and name is sent.
                if (!LockEngine.isUnlockRequestApproved()) {
                    Task task = LockEngine.repository.requestUnlock("unlock_app", activity.pkg, activity.appName, null);
                    // A null task means the request was not started, and it gets the same failure
                    // toast as a task that fails later.
                    if (task == null) {
                        Toast.makeText(activity, activity.getString(2131624113), Toast.LENGTH_SHORT).show();
                    } else {
                        // On success the button shows the request as sent and stays disabled.
                        task.addOnSuccessListener(result -> {
                            LockEngine.syncUnlockRequestSession();
                            reqBtn.setText(activity.getString(2131624115));
                            reqBtn.setEnabled(false);
                            reqBtn.setAlpha(0.5f);
                            Toast.makeText(activity, activity.getString(2131624114), Toast.LENGTH_SHORT).show();
                        })
                                .addOnFailureListener(e -> Toast.makeText(activity, activity.getString(2131624113), Toast.LENGTH_SHORT).show());
                    }
                }

                return;
            }
            case 1: {
                Object ownerObject = this.owner;
                LockActivity activity = (LockActivity) ownerObject;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                CallManager callManager = CallManager.INSTANCE;
                // The label is picked from the speaker state read after the toggle, so it shows
                // the setting now in effect.
                callManager.setSpeakerphone(!callManager.getSpeakerOn());
                ((Button) argument).setText(activity.getString(callManager.getSpeakerOn() ? 2131624005 : 2131624004));
                return;
            }
            case 2: {
                Object ownerObject = this.owner;
                LockActivity activity = (LockActivity) ownerObject;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                TextView ssidView = activity.ssidInput;
                if (ssidView != null) {
                    ssidView.setText((String) argument);
                }

                View passwordView = activity.passwordInput;
                if (passwordView != null) {
                    passwordView.requestFocus();
                }

                return;
            }
            case 3: {
                Object ownerObject = this.owner;
                LockActivity activity = (LockActivity) ownerObject;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                WifiEntry entry = (WifiEntry) argument;
                Intrinsics.checkNotNullParameter(entry, "$e");
                TextView ssidView = activity.ssidInput;
                if (ssidView != null) {
                    ssidView.setText(entry.ssid);
                }

                // Secured networks wait for a typed password; open networks call connectToWifi
                // right after the name is filled in.
                if (entry.secured) {
                    View passwordView = activity.passwordInput;
                    if (passwordView != null) {
                        passwordView.requestFocus();
                    }
                } else {
                    activity.connectToWifi();
                }

                return;
            }
            default: {
                Object ownerObject = this.owner;
                int flag = MainActivity.defaultFlag;
                // In this branch the roles are swapped: the owner slot holds the message and the
                // argument slot holds the main activity.
                MessageDoc msg = (MessageDoc) ownerObject;
                Intrinsics.checkNotNullParameter(msg, "$msg");
                Context context = (MainActivity) argument;
                Intrinsics.checkNotNullParameter(context, "this$0");
                DeviceDoc device = LockEngine.deviceDoc;
                String name = "Bé";
                if (device != null) {
                    String value = device.getChildName();
                    if (value != null) {
                        name = value;
                    }
                }

                // Unlike the read button on the message screen, this marks the message read
                // without checking for an empty id and does not close any screen.
                LockEngine.repository.markMessageRead(msg.getId(), name);
                Toast.makeText(context, context.getString(2131624063), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the speaker-toggle listener for a call screen: kind 1, with the button whose label it
     * updates.
     */
    public MultiClickListener(Button button, LockActivity activity) {
        this.kind = 1;
        this.argument = button;
        this.owner = activity;
    }
}
