/*
 * Draws the call screen for the single shared CallManager and redraws the whole view tree each
 * time the call changes. Each rebuildUi call reads the manager's state, peer name, start time,
 * mute and speaker flags, and lays out a title, a status line, a timer, the state's buttons and a
 * diagnostics log. The activity keeps its own listener in the manager's one listener slot: it
 * takes the slot in onCreate and onResume, and frees it in onDestroy only if it still holds it. A
 * main-thread handler runs the repeating tick only while IN_CALL, plus one delayed refresh that
 * onCreate posts when the screen opens IDLE.
 */
package vn.quavator.quanlymaycon.child;

import timers.TickRunnable;

import tasks.RefreshTask;

import app.monitor.CallControlListener;
import app.monitor.CallEndListener;
import app.monitor.CallState;
import app.monitor.MuteSpeakerListener;
import app.monitor.ViewFactory;

import app.version.VersionRegistry;

import app.diag.DeviceDiagnostics;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.text.StringsKt;

import vn.quavator.quanlymaycon.R;

/**
 * Màn hình cuộc gọi: tên, trạng thái, đồng hồ đàm thoại và các nút điều khiển
 * theo trạng thái hiện tại của [CallManager].
 *
 * <p>Thứ tự trạng thái (ordinal): 0 = IDLE, 1 = đang gọi đi, 2 = cuộc gọi đến, 3 = IN_CALL.</p>
 */
public final class CallActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;

    /**
     * Listener built around this activity; its identity is compared in onDestroy to decide whether
     * to free the manager's slot.
     */
    public final VersionRegistry callListener = new VersionRegistry(this);

    /**
     * Each rebuildUi points this field and the three view fields below at freshly created views,
     * so they always refer to the current content view.
     */
    public TextView statusText;
    public TextView timerText;
    public LinearLayout buttonContainer;
    public TextView logText;
    /**
     * Main-looper handler, so every posted tick and refresh runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TickRunnable tickRunnable = new TickRunnable(this, 1);
    /**
     * Set just before the delayed refresh is posted; scheduleRefresh posts nothing while it is
     * true, so at most one refresh is queued through it.
     */
    public boolean refreshScheduled;

    /** Opens the call screen, or brings it forward with the new extras (onNewIntent). */
    public static void launch(Context ctx, String callId, String peerName) {
        // Works from a service or receiver context because of NEW_TASK, and SINGLE_TOP routes a
        // second launch into onNewIntent.
        Intent intent = new Intent(ctx, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("callId", callId);
        intent.putExtra("peerName", peerName);
        ctx.startActivity(intent);
    }

    /** Định dạng thời lượng (ms) thành "mm:ss". */
    public static String formatElapsed(long elapsedMs) {
        // Whole seconds, then minutes and seconds; minutes do not wrap at 60. Example: 125000 ms
        // gives 125 s, which is "02:05", and 3725000 ms gives 3725 s, which is "62:05".
        int totalSeconds = (int) (elapsedMs / 1000);
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a TV the orientation is left to the system; every other device is held in portrait.
        Object uiModeService = getSystemService(Context.UI_MODE_SERVICE);
        UiModeManager uiMode = uiModeService instanceof UiModeManager
                ? (UiModeManager) uiModeService
                : null;
        boolean isTv = uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        setRequestedOrientation(isTv ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // These window flags let the screen wake, stay on and show over the lock screen, so a call
        // can be answered on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        CallManager manager = CallManager.INSTANCE;

        // The listener is registered before the manager is initialized and before the first draw.
        manager.setListener(callListener);
        manager.ensureInitialized();

        rebuildUi(null);

        // Đang IDLE → hiển thị trạng thái và lên lịch tác vụ trễ 1,2 giây
        if (manager.getState() == CallState.IDLE) {
            TextView status = statusText;
            if (status != null) {
                status.setText(getString(R.string.call_state_idle));
            }
            // When the screen opens with no call yet, the IDLE text is set again and one delayed
            // refresh is queued 1200 ms later.
            scheduleRefresh();
        }
    }

    public final void scheduleRefresh() {
        if (refreshScheduled) return;
        refreshScheduled = true;
        // Posted on the handler, so onDestroy's removeCallbacksAndMessages(null) drops it if it
        // has not run yet.
        handler.postDelayed(new RefreshTask(this), 1200L);
    }

    public final void rebuildUi(String overrideStatus) {
        CallManager manager = CallManager.INSTANCE;
        CallState state = manager.getState();
        String peerName = manager.getPeerName();
        // Peer name comes from the manager first, then from the launch intent's peerName extra,
        // then from a fixed default label, so the UI never gets null.
        if (StringsKt.isBlank(peerName)) {
            peerName = getIntent().getStringExtra("peerName");
            if (peerName == null) {
                peerName = "B\u1ed1/M\u1eb9";
            }
        }

        // The old tree is thrown away: a new root inside a new ScrollView becomes the content view
        // on every call.
        ViewGroup root = ViewFactory.createVerticalLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // ── Tên / Tiêu đề (font lớn) ─────────────────────────────────
        TextView title = new TextView(this);
        // Only IN_CALL (ordinal 3) shows the peer name as the title; the other three states show a
        // state string.
        int stateId = state.ordinal();
        String titleValue = stateId == 0 ? getString(R.string.call_state_idle)
                : stateId == 1 ? getString(R.string.call_state_ringing_out)
                : stateId == 2 ? getString(R.string.call_title_incoming)
                : peerName;
        title.setText(titleValue);
        title.setTextSize(ViewFactory.scaledTextSize(this, 24.0F));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(title.getResources().getColor(R.color.text_primary));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // ── Hiển thị trạng thái ─────────────────────────────────────────
        TextView status = new TextView(this);
        // A non-null override replaces the computed status. With no override an incoming call
        // reads as the name followed by the incoming string, and IN_CALL shows the connecting
        // string.
        String statusMessage = overrideStatus != null ? overrideStatus
                : stateId == 0 ? getString(R.string.call_state_idle)
                : stateId == 1 ? getString(R.string.call_state_ringing_out)
                : stateId == 2 ? peerName + " " + getString(R.string.call_state_incoming)
                : getString(R.string.call_state_connecting);
        status.setText(statusMessage);
        status.setTextSize(ViewFactory.scaledTextSize(this, 18.0F));
        status.setTextColor(status.getResources().getColor(R.color.text_secondary));
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = ViewFactory.dpToPx(this, 12);
        statusLp.bottomMargin = ViewFactory.dpToPx(this, 12);
        status.setLayoutParams(statusLp);
        root.addView(status);
        statusText = status;

        // ── Đồng hồ (hiển thị khi IN_CALL) ───────────────────────
        TextView timer = new TextView(this);
        // A start time of 0 or less means no start recorded, so the timer shows "00:00"; otherwise
        // it shows the wall-clock time since the start.
        long elapsed = manager.getCallStartMs() > 0L
                ? System.currentTimeMillis() - manager.getCallStartMs()
                : 0L;
        timer.setText(formatElapsed(elapsed));
        timer.setTextSize(ViewFactory.scaledTextSize(this, 40.0F));
        timer.setTypeface(null, Typeface.BOLD);
        timer.setTextColor(timer.getResources().getColor(R.color.text_secondary));
        timer.setGravity(Gravity.CENTER);
        // Outside IN_CALL the timer is GONE, so it takes no space.
        timer.setVisibility(state == CallState.IN_CALL ? View.VISIBLE : View.GONE);
        timerText = timer;
        root.addView(timer);

        // ── Container Call button ──────────────────────────────────
        LinearLayout container = ViewFactory.createVerticalLayout(this);
        container.setPadding(0, 0, 0, 0);
        buttonContainer = container;
        root.addView(container);

        // Buttons follow the state: incoming gets accept and decline, IN_CALL gets mute (or a
        // no-microphone note), speaker and end, outgoing gets cancel, and IDLE gets no buttons.
        if (stateId == 2) {
            LinearLayout acceptContainer = buttonContainer;
            if (acceptContainer != null) {
                String accept = getString(R.string.call_action_accept);

                View acceptButton = ViewFactory.createButton(this, accept, true);
                acceptButton.setOnClickListener(new CallControlListener(0));
                acceptContainer.addView(acceptButton);
            }
            LinearLayout declineContainer = buttonContainer;
            if (declineContainer != null) {
                String decline = getString(R.string.call_action_decline);

                View declineButton = ViewFactory.createButton(this, decline, false);
                // The integer passed to each CallEndListener picks its action: 0 for decline here,
                // 1 for cancel, 2 for end.
                declineButton.setOnClickListener(new CallEndListener(this, 0));
                declineContainer.addView(declineButton);
            }
        } else if (stateId == 3) {
            // Without a microphone the mute button is replaced by a text line, while the speaker
            // and end buttons are still shown.
            if (manager.hasMicrophone(this)) {
                LinearLayout muteContainer = buttonContainer;
                if (muteContainer != null) {
                    // The label names the action a tap performs, so a muted call shows the unmute
                    // text.
                    String muteLabel = getString(manager.getMuted() ? R.string.call_action_unmute : R.string.call_action_mute);

                    Button muteButton = ViewFactory.createButton(this, muteLabel, true);
                    // The button is passed to its listener so the listener can act on that same
                    // view; mode 0 is mute and mode 1 is speaker.
                    muteButton.setOnClickListener(new MuteSpeakerListener(muteButton, this, 0));
                    muteContainer.addView(muteButton);
                }
            } else {
                LinearLayout noMicContainer = buttonContainer;
                if (noMicContainer != null) {
                    TextView noMic = new TextView(this);
                    noMic.setText(getString(R.string.call_no_microphone));
                    noMic.setTextSize(ViewFactory.scaledTextSize(this, 16.0F));
                    noMic.setTextColor(noMic.getResources().getColor(R.color.text_hint));
                    noMic.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams nmLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    nmLp.topMargin = ViewFactory.dpToPx(this, 8);
                    nmLp.bottomMargin = ViewFactory.dpToPx(this, 8);
                    noMic.setLayoutParams(nmLp);
                    noMicContainer.addView(noMic);
                }
            }
            LinearLayout speakerContainer = buttonContainer;
            if (speakerContainer != null) {
                // When the speaker is on, the label offers to turn it off, and the other way
                // round.
                String speakerLabel = getString(manager.getSpeakerOn() ? R.string.call_action_speaker_off : R.string.call_action_speaker_on);

                Button speakerButton = ViewFactory.createButton(this, speakerLabel, false);
                speakerButton.setOnClickListener(new MuteSpeakerListener(speakerButton, this, 1));
                speakerContainer.addView(speakerButton);
            }
            LinearLayout endContainer = buttonContainer;
            if (endContainer != null) {
                String end = getString(R.string.call_action_end);

                View endButton = ViewFactory.createButton(this, end, false);
                endButton.setOnClickListener(new CallEndListener(this, 2));
                endContainer.addView(endButton);
            }
        } else if (stateId == 1) {
            LinearLayout cancelContainer = buttonContainer;
            if (cancelContainer != null) {
                String cancel = getString(R.string.call_action_cancel);

                View cancelButton = ViewFactory.createButton(this, cancel, false);
                cancelButton.setOnClickListener(new CallEndListener(this, 1));
                cancelContainer.addView(cancelButton);
            }
        }

        // Any queued tick is removed before a new one may be posted, so repeated rebuilds never
        // leave more than one tick chain from this call.
        handler.removeCallbacks(tickRunnable);
        if (state == CallState.IN_CALL) {
            handler.post(tickRunnable);
        }

        // ── Log ──────────────────────────────────────────────────
        TextView log = new TextView(this);
        log.setTextSize(11.0F);
        log.setTextColor(log.getResources().getColor(R.color.text_hint));
        log.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams logLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logLp.topMargin = ViewFactory.dpToPx(this, 16);
        log.setLayoutParams(logLp);
        logText = log;
        root.addView(log);
        TextView logView = logText;
        if (logView != null) {
            // Shows the diagnostics lines from DeviceDiagnostics joined with newlines under the
            // controls.
            logView.setText(String.join("\n", DeviceDiagnostics.collectLines(this)));
        }

        // ── Cài đặt hoạt ảnh vào ──────────────────────────────────
        LinearLayout animatedContainer = buttonContainer;
        if (animatedContainer != null) {
            // Only the button container is animated; title, status and timer appear at once.
            ViewFactory.animateIn(animatedContainer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lock screen takes the single listener slot on its own resume; take it back and show
        // the current state.
        CallManager.INSTANCE.setListener(callListener);
        // Redrawing on resume also picks up any state change that happened while the screen was
        // hidden.
        rebuildUi(null);
    }

    @Override
    public void onBackPressed() {
        CallManager manager = CallManager.INSTANCE;
        // Back is handled by state: outgoing and IN_CALL end the call, incoming declines it, and
        // IDLE only closes the screen.
        int stateId = manager.getState().ordinal();
        if (stateId == 1) {
            manager.endCall();
        } else if (stateId == 2) {
            manager.declineCall();
        } else if (stateId == 3) {
            manager.endCall();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops the tick and a pending refresh so neither acts on a destroyed activity.
        handler.removeCallbacks(tickRunnable);
        // A null token removes every callback and message on this handler, including a queued
        // RefreshTask.
        handler.removeCallbacksAndMessages(null);
        CallManager manager = CallManager.INSTANCE;
        // The slot is cleared only when it still holds this activity's listener, so a listener
        // that took it later is left in place.
        if (manager.getListener() == callListener) {
            manager.setListener(null);
        }
        super.onDestroy();
    }

    // onNewIntent — dựng lại UI khi Activity đang chạy nhận intent mới
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored before the rebuild so the fallback peerName lookup reads the
        // new extras.
        setIntent(intent);
        rebuildUi(null);
    }
}
