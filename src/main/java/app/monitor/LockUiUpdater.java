/*
 * Provides self-rescheduling UI tasks for LockActivity that repost this same instance on the
 * activity's handlers. Mode 0 refreshes the in-call timer once a second while the active-call box
 * stays visible. Any other mode polls Wi-Fi every two seconds until the phone is on the SSID held
 * in pendingSsid or connectDeadlineMs passes, and either way ends by clearing connecting. A loop
 * only stops through its visibility, SSID or deadline checks.
 */
package app.monitor;

import android.view.View;
import android.widget.TextView;

import java.util.Objects;

import vn.quavator.quanlymaycon.child.CallManager;
import vn.quavator.quanlymaycon.child.LockActivity;

/**
 * Cập nhật UI của LockActivity: đồng hồ cuộc gọi (mode 0) hoặc chờ kết nối Wi-Fi (mode khác).
 */
public final class LockUiUpdater implements Runnable {
    public final int mode;
    public final LockActivity activity;

    public LockUiUpdater(LockActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // tick 1s for the in-call elapsed time
                CallManager callManager = CallManager.INSTANCE;
                LockActivity activity = this.activity;
                // The text is set only once a start time exists. Example: a call that started
                // 90,000 ms ago passes 90000 to formatDuration, while a zero start leaves the old
                // text in place.
                if (callManager.getState() == CallState.IN_CALL && callManager.getCallStartMs() > 0L) {
                    activity.activeCallTimer.setText(LockActivity.formatDuration(System.currentTimeMillis() - callManager.getCallStartMs()));
                }
                View activeCallBox = activity.activeCallBox;
                // A null or hidden box ends the ticking, so hiding it stops the loop after at most
                // one more run.
                if (activeCallBox != null && activeCallBox.getVisibility() == View.VISIBLE) {
                    activity.callHandler.postDelayed(this, 1000L);
                }
                return;
            }
            default: {
                // keep polling every 2s until connected or the deadline passes
                LockActivity activity = this.activity;
                String expectedSsid = activity.pendingSsid;
                // A null pending SSID means no connect attempt is active, so polling ends here
                // without touching connecting or the message.
                if (expectedSsid == null) return;
                String currentSsid = activity.currentSsid();
                // A match needs Wi-Fi plus either the same SSID or, when the SSID can't be read,
                // wifiTransportActive being false.
                boolean matched = activity.isOnWifi()
                        && (Objects.equals(currentSsid, expectedSsid) || (currentSsid == null && !activity.wifiTransportActive));
                if (matched) {
                    TextView msg = activity.messageView;
                    if (msg != null) {
                        msg.setText(currentSsid != null ? activity.getString(2131624130, currentSsid) : activity.getString(2131624131));
                    }
                    activity.updateNetworkLabel();
                    activity.connecting = false;
                    // On success, LockActionRunnable mode 6 runs 1.2 s later on the main handler,
                    // and polling stops.
                    activity.mainHandler.postDelayed(new LockActionRunnable(activity, 6), 1200L);
                    return;
                }
                // Example: a first run at t=0 with the deadline at t=10 s reposts at 0, 2, 4, 6
                // and 8 s, and the run at about 10 s shows the timeout message.
                if (System.currentTimeMillis() >= activity.connectDeadlineMs) {
                    TextView msg = activity.messageView;
                    if (msg != null) msg.setText(activity.getString(2131624151));
                    activity.connecting = false;
                    return;
                }
                activity.mainHandler.postDelayed(this, 2000L);
                return;
            }
        }
    }
}
