/*
 * Records WebRTC audio capture failures reported by JavaAudioDeviceModule. Each of the three
 * callbacks stores a step name and timestamp as the last call step in the qlmc_child preferences
 * and logs it under CallDiag. It then logs the error text under CallManager. The stored step is
 * skipped when CallManager.appContext is null, but the warning log is always written.
 */
package app.monitor;

import android.content.Context;
import android.util.Log;

import org.webrtc.audio.JavaAudioDeviceModule;

import vn.quavator.quanlymaycon.child.CallManager;

public final class AudioRecordErrorLogger implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    @Override
    public final void onWebRtcAudioRecordError(String errorMessage) {
        Context context = CallManager.appContext;
        if (context != null) {
            try {
                // commit writes synchronously, so the step is on disk before the callback returns.
                // A failed write is ignored.
                context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastCallStep", "rec_err").putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", "rec_err");
        }
        // `concat` throws NullPointerException if errorMessage is null. The `+` concatenation in
        // the start-error callback prints "null" instead.
        Log.w("CallManager", "AudioRecord error: ".concat(errorMessage));
    }

    @Override
    public final void onWebRtcAudioRecordInitError(String errorMessage) {
        Context context = CallManager.appContext;
        if (context != null) {
            try {
                context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastCallStep", "rec_init_err").putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", "rec_init_err");
        }
        Log.w("CallManager", "AudioRecord init error: ".concat(errorMessage));
    }

    @Override
    public final void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
        Context context = CallManager.appContext;
        // The step embeds the error code's string form, so different start failures leave
        // different stored steps. A code printing as X gives "rec_start_err:X".
        String step = "rec_start_err:" + errorCode;
        if (context != null) {
            try {
                context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastCallStep", step).putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", step);
        }
        Log.w("CallManager", "AudioRecord start error " + errorCode + ": " + errorMessage);
    }
}
