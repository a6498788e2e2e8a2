/*
 * Toggles the microphone mute with kind 0, or the speakerphone with any other kind, on the shared
 * CallManager. It then relabels the tapped button from the state CallManager reports after the
 * change. Reading the state back ties the label to CallManager instead of to the number of taps.
 */
package app.monitor;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.CallActivity;
import vn.quavator.quanlymaycon.child.CallManager;

public final class MuteSpeakerListener implements View.OnClickListener {
    public final int kind;
    public final Button button;
    public final CallActivity activity;

    public MuteSpeakerListener(Button button, CallActivity activity, int kind) {
        this.kind = kind;
        this.button = button;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        Button btn = button;
        Context context = activity;
        switch (kind) {
        case 0: {
            CallManager manager = CallManager.INSTANCE;
            manager.toggleMute();
            // Cập nhật nhãn nút theo trạng thái mic mới.
            String label = context.getString(manager.getMuted()
                ? R.string.call_btn_unmute
                : R.string.call_btn_mute);
            btn.setText(label);
            return;
        }
        default: {
            CallManager manager = CallManager.INSTANCE;
            // The speaker is set to the opposite of its current state, and the label comes from
            // the state read back: off shows call_speaker_off, on shows call_speaker_on.
            manager.setSpeakerphone(!manager.getSpeakerOn());
            String label = context.getString(!manager.getSpeakerOn()
                    ? R.string.call_speaker_off
                    : R.string.call_speaker_on);
            btn.setText(label);
            return;
        }
        }
    }
}
