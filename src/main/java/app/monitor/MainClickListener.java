/*
 * Handles the two action buttons of MainActivity. Mode 0 sends the trimmed message text through
 * LockEngine.repository after checking the lock state, the message quota while locked and the
 * network. It reports a MessageSendResult to MainActivityCallback mode 1, either directly or, once
 * a send starts, through a LambdaAdapter wrapping that callback. Any other mode files an unlock
 * request with the trimmed reason, unless LockEngine already reports one as approved.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.sync.LambdaAdapter;

import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.text.StringsKt;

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
                // If the text is empty after trimming, nothing is sent and the button is left
                // enabled.
                String text = StringsKt.trim(msgInput.getText().toString()).toString();
                if (text.length() == 0) return;
                // The button is disabled and relabelled before any check. Every path below ends by
                // handing an outcome to done, either here or through the send callback.
                activity.msgSendBtn.setEnabled(false);
                activity.msgSendBtn.setText(activity.getString(2131624065));
                LockEngine controller = LockEngine.INSTANCE;
                MainActivityCallback done = new MainActivityCallback(activity, 1);
                MessageSendResult outcome;
                DeviceDoc dev;
                String body;
                // Without the app context or a device doc, the outcome is FAILED.
                if (LockEngine.appContext != null && (dev = LockEngine.deviceDoc) != null
                        && (body = StringsKt.trim(text).toString()).length() != 0) {
                    // When the device should be locked, the locked state is saved first. The
                    // message is then gated by the device's allowMsgLocked flag and by the quota.
                    if (LockEngine.shouldBeLocked(controller)) {
                        LockEngine.persistLockState(true);
                        if (!dev.getAllowMsgLocked()) {
                            outcome = MessageSendResult.MSG_DISABLED;
                        } else {
                            SharedPreferences prefs = LockEngine.appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
                            // At most one message is allowed while locked, and the counter rises
                            // only after a successful send, so a failed send leaves the quota
                            // free. Example: with a counter of 0 one send goes through; if it
                            // succeeds the counter becomes 1 and the next tap gets QUOTA_USED.
                            if (prefs.getInt("messagesSentInLock", 0) >= 1) {
                                outcome = MessageSendResult.QUOTA_USED;
                            } else if (CallManager.INSTANCE.isOnline()) {
                                String childName = dev.getChildName();
                                // The child name falls back to "Bé". The callback below gets
                                // prefs and done and reports the outcome, so return skips the
                                // direct call to done.
                                LockEngine.repository.sendMessage(body, dev, childName == null ? "B\u00e9" : childName, true,
                                        ok -> {
                                            if (ok) {
                                                // The counter is read again at callback time instead
                                                // of reusing the value checked above.
                                                prefs.edit().putInt("messagesSentInLock", prefs.getInt("messagesSentInLock", 0) + 1).apply();
                                            }
                                            new LambdaAdapter(done, 2).invoke(ok);
                                            return Unit.INSTANCE;
                                        });
                                return;
                            } else {
                                outcome = MessageSendResult.NO_NETWORK;
                            }
                        }
                    } else {
                        if (CallManager.INSTANCE.isOnline()) {
                            String childName = dev.getChildName();
                            // When not locked, the flag passed is false and no quota applies. The
                            // adapter reports the send result straight to done.
                            LockEngine.repository.sendMessage(body, dev, childName == null ? "B\u00e9" : childName, false,
                                    new LambdaAdapter(done, 2));
                            return;
                        }
                        outcome = MessageSendResult.NO_NETWORK;
                    }
                } else {
                    outcome = MessageSendResult.FAILED;
                }
                // This is reached for every outcome decided without starting a send: FAILED,
                // MSG_DISABLED, QUOTA_USED or NO_NETWORK.
                done.invoke(outcome);
                return;
            }
            default: {
                // Once an unlock request is approved, this click does nothing.
                if (!LockEngine.isUnlockRequestApproved()) {
                    EditText reasonInput = activity.reasonInput;
                    String reason = StringsKt.trim(reasonInput.getText().toString()).toString();
                    // An empty reason is sent as null, and this button always passes null for the
                    // two middle arguments.
                    Task task = LockEngine.repository.requestUnlock("unlock_device", null, null, reason.length() == 0 ? null : reason);
                    // A null task means no request was started, and the same toast as a failed
                    // request is shown.
                    if (task == null) {
                        Toast.makeText(activity, activity.getString(2131624113), Toast.LENGTH_SHORT).show();
                    } else {
                        MainActivityCallback handler = new MainActivityCallback(activity, 0);
                        // Success goes to MainActivityCallback mode 0. Failure goes to
                        // MainActionListener, which shows the fixed failure toast.
                        task.addOnSuccessListener(handler::invoke).addOnFailureListener(new MainActionListener(activity, 0));
                    }
                }
                return;
            }
        }
    }
}
