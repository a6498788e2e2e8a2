/*
 * One object implements both callback interfaces, and the kind decides which one it is registered
 * for; neither method reads kind. onStatsDelivered goes through every stat in the report, copies
 * the audio figures into CallManager's static fields and logs all three values.
 */
package callbacks;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

import vn.quavator.quanlymaycon.child.CallManager;

/**
 * kind 5: call stats, keeps the outbound audio byte count and the microphone level in CallManager.
 * kind 7: failure of an activity-log write, which is only logged.
 */
public final class SharedCallback implements RTCStatsCollectorCallback, OnFailureListener {
    public final int kind;

    public SharedCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        for (RTCStats stats : report.getStatsMap().values()) {
            Map<String, Object> members = stats.getMembers();
            // Only audio stats count; video stats and stats with no kind member are skipped.
            if (!"audio".equals(members.get("kind"))) continue;
            if ("outbound-rtp".equals(stats.getType()) && members.get("bytesSent") instanceof Number) {
                CallManager.lastAudioBytesSent = ((Number) members.get("bytesSent")).longValue();
            } else if ("media-source".equals(stats.getType())) {
                // Each field is overwritten only when its member is a Number, so a missing member
                // keeps the value from an earlier report, which the log line then repeats.
                if (members.get("audioLevel") instanceof Number) {
                    CallManager.lastRtcAudioLevel = ((Number) members.get("audioLevel")).doubleValue();
                }
                if (members.get("totalAudioEnergy") instanceof Number) {
                    CallManager.lastRtcAudioEnergy = ((Number) members.get("totalAudioEnergy")).doubleValue();
                }
            }
        }
        Log.i("CallDiag", "stats bytesSent=" + CallManager.lastAudioBytesSent + " level="
                + CallManager.lastRtcAudioLevel + " energy=" + CallManager.lastRtcAudioEnergy);
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("FirestoreRepo", "activityLog write failed: " + e.getMessage());
    }
}
