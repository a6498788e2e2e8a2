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
    /**
     * kind picks the action: 0 opens the Wi-Fi dialog, 1 sends an unlock request, 2 starts a call,
     * 3 rescans, and any other value connects to the entered network (DialogShowListener passes
     * 4).
     */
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
            final LockActivity b1 = activity;
            Dialog d = b1.dialog;
            // A new dialog is built only when none is showing, so repeated taps never stack
            // dialogs or swap out the views held on the activity.
            if (d == null || !d.isShowing()) {
              Object wifiService = b1.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
              // wm may be null; then the Wi-Fi-off hint is simply skipped.
              WifiManager wm = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
      // Dialog chọn SSID + nhập mật khẩu.
      LinearLayout outer = new LinearLayout(b1);
      outer.setOrientation(LinearLayout.VERTICAL);
      outer.setPadding(ViewFactory.dpToPx(b1,4), ViewFactory.dpToPx(b1,4), ViewFactory.dpToPx(b1,4), ViewFactory.dpToPx(b1,4));

      if (wm != null && !wm.isWifiEnabled()) {
        TextView offHint = new TextView(b1);
        offHint.setText(b1.getString(R.string.label_lock_wifi_off));
        offHint.setTextSize(15f);
        offHint.setPadding(0, 0, 0, ViewFactory.dpToPx(b1,8));
        outer.addView(offHint);
      }

      // Danh sách mạng Wi-Fi quét được.
      TextView availLabel = new TextView(b1);
      availLabel.setText(b1.getString(R.string.label_lock_wifi_available));
      availLabel.setTextSize(15f);
      availLabel.setTypeface(null, Typeface.BOLD);
      availLabel.setPadding(0, 0, 0, ViewFactory.dpToPx(b1,4));
      outer.addView(availLabel);

      LinearLayout listContainer = new LinearLayout(b1);
      listContainer.setOrientation(LinearLayout.VERTICAL);
      // The activity keeps references to the list, inputs and message view for the refresh and
      // connect code; DialogDismissListener sets them all back to null.
      b1.wifiListContainer = listContainer;
      outer.addView(listContainer);

      TextView ssidLabel = new TextView(b1);
      ssidLabel.setText(b1.getString(R.string.label_lock_wifi_ssid));
      ssidLabel.setTextSize(15f);
      ssidLabel.setTypeface(null, Typeface.BOLD);
      LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lpTop.topMargin = ViewFactory.dpToPx(b1,12);
      ssidLabel.setLayoutParams(lpTop);
      outer.addView(ssidLabel);

      EditText ssidInput = new EditText(b1);
      ssidInput.setHint(b1.getString(R.string.label_lock_wifi_ssid));
      ssidInput.setInputType(InputType.TYPE_CLASS_TEXT);
      b1.ssidInput = ssidInput;
      outer.addView(ssidInput);

      TextView passLabel = new TextView(b1);
      passLabel.setText(b1.getString(R.string.label_lock_wifi_password));
      passLabel.setTextSize(15f);
      passLabel.setTypeface(null, Typeface.BOLD);
      LinearLayout.LayoutParams lpPass = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lpPass.topMargin = ViewFactory.dpToPx(b1,8);
      passLabel.setLayoutParams(lpPass);
      outer.addView(passLabel);

      EditText passInput = new EditText(b1);
      passInput.setHint(b1.getString(R.string.label_lock_wifi_password));
      passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      b1.passwordInput = passInput;
      outer.addView(passInput);

      TextView msg = new TextView(b1);
      msg.setTextSize(15f);
      LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      lpMsg.topMargin = ViewFactory.dpToPx(b1,12);
      msg.setLayoutParams(lpMsg);
      b1.messageView = msg;
      outer.addView(msg);

      AlertDialog.Builder builder = new AlertDialog.Builder(b1);
      builder.setTitle(b1.getString(R.string.dialog_lock_wifi_title));
      builder.setView(outer);
      // Nút chính được gắn lại trong onShow để bấm không đóng dialog.
      builder.setPositiveButton(b1.getString(R.string.btn_lock_wifi_connect_short), new NoOpDialogListener());
      builder.setNegativeButton(b1.getString(R.string.btn_cancel), new NoOpDialogListener());
      final AlertDialog dialog = builder.create();
      // Both listeners are attached before show() so the first onShow is not missed.
      dialog.setOnShowListener(new DialogShowListener(dialog, b1));
      // Dọn toàn bộ state liên quan khi dialog đóng (kể cả bấm nút Cancel).
      dialog.setOnDismissListener(new DialogDismissListener(b1));
      // Stored before show(), so a second tap sees a showing dialog and does nothing.
      b1.dialog = dialog;

      // Đăng ký receiver lắng nghe kết quả quét.
      if (b1.hasLocationAccess() && b1.wifiReceiver == null) {
        AppReceiver receiver = b1.wifiReceiver = new AppReceiver(b1, 2);
        boolean failed = false;
        try {
          IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
          if (Build.VERSION.SDK_INT >= 33) b1.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else b1.registerReceiver(receiver, filter);
        } catch (Throwable e) {
          failed = true;
        }
        // On this branch the field is cleared, so DialogDismissListener does not unregister it and
        // a later open tries registration again.
        if (failed) b1.wifiReceiver = null;
      }

      b1.renderWifiList(true);
      dialog.show();
            }
            return;
        }
        case 1: {
            final LockActivity b1 = activity;
            // Nothing is sent while an unlock request is already approved.
            if (!LockEngine.isUnlockRequestApproved()) {
                String t = StringsKt.trim(b1.reasonInput.getText().toString()).toString();
                // An empty reason is sent as null, not as an empty string.
                String reason = t.length() == 0 ? null : t;
                Task task = LockEngine.repository.requestUnlock("unlock_device", null, null, reason);
                if (task == null) { // không tạo được yêu cầu
                    Toast.makeText(b1, b1.getString(R.string.toast_lock_request_failed), Toast.LENGTH_SHORT).show();
                } else {
                    task.addOnSuccessListener(result -> new LambdaAdapter(b1, 3).invoke(result))
                        .addOnFailureListener(new UnlockResultListener(b1));
                }
            }
            return;
        }
        case 2: {
            final LockActivity b = activity;
            StepLogger.logStep(b, "tap_call");
            int msg;
            int length = Toast.LENGTH_LONG;
            DeviceDoc doc = LockEngine.deviceDoc;
            // A missing device doc does not block the call. Checks run in order: call lock flag,
            // subscription, WebRTC, busy, mic hardware, then permission. Only the first failure
            // shows a toast.
            if (doc != null && !doc.getAllowCallLocked()) {
                StepLogger.logStep(b, "call_disabled");
                msg = R.string.toast_call_disabled;
            } else if (!LockEngine.isSubscriptionActive()) {
                StepLogger.logStep(b, "sub_blocked");
                msg = R.string.toast_call_blocked_by_subscription;
            } else {
                StepLogger.logStep(b, "sub_ok");
                CallManager inst = CallManager.INSTANCE;
                inst.ensureInitialized();
                if (!inst.getWebrtcAvailable()) {
                    StepLogger.logStep(b, "no_webrtc");
                    msg = R.string.toast_lock_call_no_webrtc;
                } else if (inst.isBusy()) {
                    msg = R.string.toast_call_busy;
                    // Busy is the only short toast; every other refusal stays LENGTH_LONG.
                    length = Toast.LENGTH_SHORT;
                } else if (!inst.hasMicrophone(b)) {
                    StepLogger.logStep(b, "no_mic_hw");
                    msg = R.string.toast_no_microphone;
                } else if (b.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    StepLogger.logStep(b, "mic_ok");
                    b.startOutgoingCall();
                    return;
                } else {
                    StepLogger.logStep(b, "mic_request");
                    // With no mic permission, the call is not started here and no toast is shown;
                    // only the permission request is launched.
                    b.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    return;
                }
            }
            Toast.makeText(b, b.getString(msg), length).show();
            return;
        }
        case 3: {
            final LockActivity b = activity;
            // Rescans are limited to one per 30 s. Example: lastScanMs 100000 and now 120000 gives
            // 20000 < 30000, so it is refused; at 130000 it is allowed. After a dismiss lastScanMs
            // is 0, so the first tap always scans.
            if (System.currentTimeMillis() - b.lastScanMs < 30000L) {
              // Quét quá gần → chỉ hiện dòng trạng thái, giữ nguyên list hiện tại.
              if (b.messageView != null) b.messageView.setText(b.getString(R.string.label_lock_wifi_rate_limit));
            } else {
              b.renderWifiList(true);
            }
            return;
        }
        default: {
            final LockActivity b = activity;
            // Reached through the rewired dialog button (kind 4), so the dialog stays open while
            // connecting.
            b.connectToWifi();
            return;
        }
        }
    }
}
