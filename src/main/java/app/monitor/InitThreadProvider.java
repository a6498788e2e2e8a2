/*
 * Returns a new object on every call, picked by kind: kind 0 gives a HandlerThread named
 * webrtc-init, and any other kind gives a Handler on the looper of CallManager's init thread.
 * THREAD_PROVIDER and HANDLER_PROVIDER are the two shared instances, one for each branch.
 */
package app.monitor;

import android.os.Handler;
import android.os.HandlerThread;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import vn.quavator.quanlymaycon.child.CallManager;

/** Lazy providers of CallManager's WebRTC init thread (kind 0) and of a Handler on it (kind 1). */
public final class InitThreadProvider extends Lambda implements Function0 {
    public static final InitThreadProvider THREAD_PROVIDER = new InitThreadProvider(0);
    public static final InitThreadProvider HANDLER_PROVIDER = new InitThreadProvider(1);
    public final int kind;

    public InitThreadProvider(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            HandlerThread thread = new HandlerThread("webrtc-init");
            // The thread is started before it is returned, so its looper is running for whoever
            // takes it.
            thread.start();
            return thread;
        }
        return new Handler(CallManager.INSTANCE.getInitThread().getLooper());
    }
}
