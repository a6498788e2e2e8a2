/*
 * Click handler for LockActivity's lock-screen buttons and Wi-Fi dialog buttons, with the action
 * picked by kind. Kind 0 builds and shows the Wi-Fi dialog and stores its views and scan receiver
 * on the activity, where DialogShowListener, the receiver and DialogDismissListener reach them.
 * Kind 1 sends an unlock request, kind 2 runs the checks before an outgoing call, and kind 3
 * rescans Wi-Fi with a 30-second limit. Any other value connects using the dialog's fields. All
 * shared state lives on LockActivity, and the dialog's dismiss listener is what resets it.
 */
package app.monitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;

import app.diag.StepLogger;
import app.receiver.AppReceiver;
import app.sync.LambdaAdapter;
import kotlin.text.StringsKt;
import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.CallManager;
import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.LockActivity;

/**
 * Button taps on the LockActivity lock screen. One [kind] per button.
 */
public final class LockButtonListener implements View.OnClickListener {
    public final int kind;
    public final LockActivity activity;

    public LockButtonListener(LockActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (kind) {
        case 0: {
            final LockActivity lockActivity = activity;
            Dialog openDialog = lockActivity.dialog;
            // A dialog that is already showing is left alone, so repeated taps do not build a
            // second one over it. After dismissal the field is nulled, so the next tap builds a
            // fresh dialog.
            if (openDialog == null || !openDialog.isShowing()) {
              Object wifiService = lockActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
              // wifiManager may be null; then the Wi-Fi-off hint is simply skipped.
              WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
      // Dialog chọn SSID + nhập mật khẩu.
      LinearLayout outer = new LinearLayout(lockActivity);
      outer.setOrientation(LinearLayout.VERTICAL);
      outer.setPadding(ViewFactory.dpToPx(lockActivity,4), ViewFactory.dpToPx(lockActivity,4), ViewFactory.dpToPx(lockActivity,4), ViewFactory.dpToPx(lockActivity,4));

      // The off hint is added only when the service exists and reports Wi-Fi disabled. The list
      // and the input fields are added either way.
      if (wifiManager != null && !wifiManager.isWifiEnabled()) {
        TextView offHint = new TextView(lockActivity);
        offHint.setText(lockActivity.getString(R.string.label_lock_wifi_off));
        offHint.setTextSize(15f);
        offHint.setPadding(0, 0, 0, ViewFactory.dpToPx(lockActivity,8));
        outer.addView(offHint);
      }

      // Danh sách mạng Wi-Fi quét được.
      TextView availLabel = new TextView(lockActivity);
      availLabel.setText(lockActivity.getString(R.string.label_lock_wifi_available));
      availLabel.setTextSize(15f);
      availLabel.setTypeface(null, Typeface.BOLD);
      availLabel.setPadding(0, 0, 0, ViewFactory.dpToPx(lockActivity,4));
      outer.addView(availLabel);

      LinearLayout listContainer = new LinearLayout(lockActivity);
      listContainer.setOrientation(LinearLayout.VERTICAL);
      // Stored on the activity so renderWifiList can fill it; DialogDismissListener nulls it
      // again.
      lockActivity.wifiListContainer = listContainer;
      outer.addView(listContainer);

      TextView ssidLabel = new TextView(lockActivity);
      ssidLabel.setText(lockActivity.getString(R.string.label_lock_wifi_ssid));
      ssidLabel.setTextSize(15f);
      ssidLabel.setTypeface(null, Typeface.BOLD);
      LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lpTop.topMargin = ViewFactory.dpToPx(lockActivity,12);
      ssidLabel.setLayoutParams(lpTop);
      outer.addView(ssidLabel);

      EditText ssidInput = new EditText(lockActivity);
      ssidInput.setHint(lockActivity.getString(R.string.label_lock_wifi_ssid));
      ssidInput.setInputType(InputType.TYPE_CLASS_TEXT);
      // The SSID, password and message views are kept on the activity for connectToWifi and for
      // status text, and all three are cleared on dismiss.
      lockActivity.ssidInput = ssidInput;
      outer.addView(ssidInput);

      TextView passLabel = new TextView(lockActivity);
      passLabel.setText(lockActivity.getString(R.string.label_lock_wifi_password));
      passLabel.setTextSize(15f);
      passLabel.setTypeface(null, Typeface.BOLD);
      LinearLayout.LayoutParams lpPass = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lpPass.topMargin = ViewFactory.dpToPx(lockActivity,8);
      passLabel.setLayoutParams(lpPass);
      outer.addView(passLabel);

      EditText passInput = new EditText(lockActivity);
      passInput.setHint(lockActivity.getString(R.string.label_lock_wifi_password));
      // The password variation masks the typed characters.
      passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      lockActivity.passwordInput = passInput;
      outer.addView(passInput);

      TextView msg = new TextView(lockActivity);
      msg.setTextSize(15f);
      LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lpMsg.topMargin = ViewFactory.dpToPx(lockActivity,12);
      msg.setLayoutParams(lpMsg);
      lockActivity.messageView = msg;
      outer.addView(msg);

      AlertDialog.Builder builder = new AlertDialog.Builder(lockActivity);
      builder.setTitle(lockActivity.getString(R.string.dialog_lock_wifi_title));
      builder.setView(outer);
      // Nút chính được gắn lại trong onShow để bấm không đóng dialog.
      builder.setPositiveButton(lockActivity.getString(R.string.btn_lock_wifi_connect_short), new NoOpDialogListener());
      // The negative button does nothing itself; the dialog's default dismissal then runs
      // DialogDismissListener.
      builder.setNegativeButton(lockActivity.getString(R.string.btn_cancel), new NoOpDialogListener());
      final AlertDialog dialog = builder.create();
      // Set before show, so the positive button is rewired on the first display.
      dialog.setOnShowListener(new DialogShowListener(dialog, lockActivity));
      // Dọn toàn bộ state liên quan khi dialog đóng (kể cả bấm nút Cancel).
      dialog.setOnDismissListener(new DialogDismissListener(lockActivity));
      // Stored before show, so the dismiss listener and later kind 0 taps see the open dialog.
      lockActivity.dialog = dialog;

      // Đăng ký receiver lắng nghe kết quả quét.
      if (lockActivity.hasLocationAccess() && lockActivity.wifiReceiver == null) {
        AppReceiver receiver = lockActivity.wifiReceiver = new AppReceiver(lockActivity, 2);
        boolean failed = false;
        try {
          IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
          // From API 33 on, a receiver registered at runtime takes an export flag. Not exported
          // means other apps cannot send to it, while system broadcasts still arrive.
          if (Build.VERSION.SDK_INT >= 33) lockActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else lockActivity.registerReceiver(receiver, filter);
        } catch (Throwable e) {
          failed = true;
        }
        // After a failed registration the field is cleared, so dismissal has nothing to unregister
        // and a later open can try again.
        if (failed) lockActivity.wifiReceiver = null;
      }

      // The list is rendered before show with true, the same argument the rescan button passes in
      // kind 3.
      lockActivity.renderWifiList(true);
      dialog.show();
            }
            return;
        }
        case 1: {
            final LockActivity lockActivity = activity;
            // Nothing is sent once the unlock is already approved.
            if (!LockEngine.isUnlockRequestApproved()) {
                String trimmed = StringsKt.trim(lockActivity.reasonInput.getText().toString()).toString();
                // Blank input sends no reason: for example "  " trims to "" and becomes null.
                String reason = trimmed.length() == 0 ? null : trimmed;
                Task task = LockEngine.repository.requestUnlock("unlock_device", null, null, reason);
                if (task == null) { // không tạo được yêu cầu
                    Toast.makeText(lockActivity, lockActivity.getString(R.string.toast_lock_request_failed), Toast.LENGTH_SHORT).show();
                } else {
                    // On success the task result goes to LambdaAdapter kind 3. On failure
                    // UnlockResultListener shows the same failure toast as the null-task path.
                    task.addOnSuccessListener(result -> new LambdaAdapter(lockActivity, 3).invoke(result))
                        .addOnFailureListener(new UnlockResultListener(lockActivity));
                }
            }
            return;
        }
        case 2: {
            final LockActivity lockActivity = activity;
            // Each decision step is logged through StepLogger, so the path a call tap took can be
            // traced.
            StepLogger.logStep(lockActivity, "tap_call");
            int msg;
            // Refusals use a long toast; only the busy case switches to a short one.
            int length = Toast.LENGTH_LONG;
            DeviceDoc doc = LockEngine.deviceDoc;
            // A null deviceDoc skips this check, so calls are not blocked before the device
            // document is loaded.
            if (doc != null && !doc.getAllowCallLocked()) {
                StepLogger.logStep(lockActivity, "call_disabled");
                msg = R.string.toast_call_disabled;
            } else if (!LockEngine.isSubscriptionActive()) {
                StepLogger.logStep(lockActivity, "sub_blocked");
                msg = R.string.toast_call_blocked_by_subscription;
            } else {
                StepLogger.logStep(lockActivity, "sub_ok");
                CallManager callManager = CallManager.INSTANCE;
                // Initialized first, because the WebRTC availability read next depends on it.
                callManager.ensureInitialized();
                if (!callManager.getWebrtcAvailable()) {
                    StepLogger.logStep(lockActivity, "no_webrtc");
                    msg = R.string.toast_lock_call_no_webrtc;
                } else if (callManager.isBusy()) {
                    msg = R.string.toast_call_busy;
                    length = Toast.LENGTH_SHORT;
                } else if (!callManager.hasMicrophone(lockActivity)) {
                    StepLogger.logStep(lockActivity, "no_mic_hw");
                    msg = R.string.toast_no_microphone;
                } else if (lockActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    StepLogger.logStep(lockActivity, "mic_ok");
                    lockActivity.startOutgoingCall();
                    return;
                } else {
                    StepLogger.logStep(lockActivity, "mic_request");
                    // Without the permission it is requested, and the call is left to the
                    // permission result; no toast is shown.
                    lockActivity.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    return;
                }
            }
            // Only the refusal branches reach this line, because both successful paths return
            // earlier.
            Toast.makeText(lockActivity, lockActivity.getString(msg), length).show();
            return;
        }
        case 3: {
            final LockActivity lockActivity = activity;
            // Rate limit example: a tap 12,000 ms after the last scan shows the rate-limit message
            // and keeps the list, while 30,000 ms or more renders anew. A lastScanMs of 0, as
            // reset on dismiss, always passes.
            if (System.currentTimeMillis() - lockActivity.lastScanMs < 30000L) {
              // Quét quá gần → chỉ hiện dòng trạng thái, giữ nguyên list hiện tại.
              if (lockActivity.messageView != null) lockActivity.messageView.setText(lockActivity.getString(R.string.label_lock_wifi_rate_limit));
            } else {
              lockActivity.renderWifiList(true);
            }
            return;
        }
        default: {
            final LockActivity lockActivity = activity;
            // The positive button is wired to kind 4 in DialogShowListener; any other unlisted
            // kind also lands here and connects.
            lockActivity.connectToWifi();
            return;
        }
        }
    }
}
