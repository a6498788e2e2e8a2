package app.monitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;

import vn.quavator.quanlymaycon.child.CallManager;
import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.MainActivity;

/** Xử lý bấm nút ở MainActivity: gửi tin nhắn (mode 0) hoặc xin mở khoá (mode khác). */
public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                EditText msgInput = activity.msgInput;
                // If the text is empty after y2.f_2.I0, nothing is sent and the button is left
                // enabled.
                String text = y2.f_2.I0(msgInput.getText().toString()).toString();
                if (text.length() == 0) return;
                // Once the button is disabled, done must receive exactly one outcome, either
                // directly at the end or through a repository callback.
                activity.msgSendBtn.setEnabled(false);
                activity.msgSendBtn.setText(activity.getString(2131624065));
                ChildController controller = ChildController.INSTANCE;
                MainResultHandler done = new MainResultHandler(activity, 1);
                MessageSendResult outcome;
                DeviceDoc dev;
                String body;
                // Without a session or a device doc, the outcome is FAILED.
                if (ChildController.session != null && (dev = ChildController.deviceDoc) != null
                        && (body = y2.f_2.I0(text).toString()).length() != 0) {
                    // On the lock screen the locked flag is set before any check. The device must
                    // allow locked messages, and only one message is allowed while locked, because
                    // messagesSentInLock must stay below 1.
                    if (ChildController.isLockScreenReady(controller)) {
                        ChildController.setMsgLockedFlag(true);
                        if (!dev.getAllowMsgLocked()) {
                            outcome = MessageSendResult.MSG_DISABLED;
                        } else {
                            A0.b_2 prefs = new A0.b_2(ChildController.appContext());
                            if (((SharedPreferences) prefs.b).getInt("messagesSentInLock", 0) >= 1) {
                                outcome = MessageSendResult.QUOTA_USED;
                            } else if (CallManager.INSTANCE.isOnline()) {
                                String childName = dev.getChildName();
                                // The child name falls back to "Bé". The A2.d_2 callback gets
                                // prefs and done and reports the outcome, so return skips the
                                // direct call to done.
                                ChildController.repository.Y(body, dev, childName == null ? "B\u00e9" : childName, true,
                                        new A2.d_2(2, prefs, done));
                                return;
                            } else {
                                outcome = MessageSendResult.NO_NETWORK;
                            }
                        }
                    } else {
                        // Outside the lock screen there is no quota. Only connectivity is checked.
                        if (CallManager.INSTANCE.isOnline()) {
                            String childName = dev.getChildName();
                            ChildController.repository.Y(body, dev, childName == null ? "B\u00e9" : childName, false,
                                    new H2.g_2(done, 2));
                            return;
                        }
                        outcome = MessageSendResult.NO_NETWORK;
                    }
                } else {
                    outcome = MessageSendResult.FAILED;
                }
                done.invoke(outcome);
                return;
            }
            default: {
                // Nothing is sent once the unlock request is already approved.
                if (!ChildController.isUnlockRequestApproved()) {
                    EditText reasonInput = activity.reasonInput;
                    String reason = y2.f_2.I0(reasonInput.getText().toString()).toString();
                    // A blank reason is sent as null.
                    Task task = ChildController.repository.W("unlock_device", null, null, reason.length() == 0 ? null : reason);
                    // A null task means no request was made, so only the error message is shown.
                    if (task == null) {
                        Toast.makeText(activity, activity.getString(2131624113), 0).show();
                    } else {
                        MainResultHandler handler = new MainResultHandler(activity, 0);
                        task.addOnSuccessListener(new G.b_2(handler, 11)).addOnFailureListener(new MainActionListener(activity, 0));
                    }
                }
                return;
            }
        }
    }
}
