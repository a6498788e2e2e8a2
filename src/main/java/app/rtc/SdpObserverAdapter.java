/*
 * Adapts WebRTC's four SDP callbacks to two functions, so one class serves both the create and the
 * set steps. onSuccess must accept null, because that is what it receives after a set. Every
 * failure is logged under the CallManager tag with label before onFailure runs.
 */
package app.rtc;

import android.util.Log;

import kotlin.jvm.functions.Function1;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver that hands results to functions: a created description, or null once a description
 * has been set, goes to onSuccess; the error text of a failed create or set goes to onFailure.
 */
public final class SdpObserverAdapter implements SdpObserver {
    public final String label;
    public final Function1 onSuccess;
    public final Function1 onFailure;

    public SdpObserverAdapter(String label, Function1 onSuccess, Function1 onFailure) {
        this.label = label;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        onSuccess.invoke(sdp);
    }

    @Override
    public void onSetSuccess() {
        // A set delivers no description, so null marks that it finished.
        onSuccess.invoke(null);
    }

    @Override
    public void onCreateFailure(String error) {
        Log.w("CallManager", label + " failed: " + error);
        onFailure.invoke(error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.w("CallManager", label + " failed: " + error);
        onFailure.invoke(error);
    }
}
