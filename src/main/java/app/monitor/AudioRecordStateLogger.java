/*
 * Receives WebRTC's recording callbacks and stores them as the call steps "rec_start" and
 * "rec_stop" with CallManager's application context; while that context is null, StepLogger
 * records nothing.
 */
package app.monitor;

import app.diag.StepLogger;

import org.webrtc.audio.JavaAudioDeviceModule;

import vn.quavator.quanlymaycon.child.CallManager;

/** Records WebRTC recording start and stop as call steps, as AudioRecordErrorLogger does for errors. */
public final class AudioRecordStateLogger implements JavaAudioDeviceModule.AudioRecordStateCallback {
    @Override
    public final void onWebRtcAudioRecordStart() {
        StepLogger.logStep(CallManager.appContext, "rec_start");
    }

    @Override
    public final void onWebRtcAudioRecordStop() {
        StepLogger.logStep(CallManager.appContext, "rec_stop");
    }
}
