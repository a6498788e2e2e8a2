/*
 * Continuation frame for the suspending DataRepository.syncLockState. Resuming stores the result
 * and re-enters syncLockState with this frame.
 */
package app.monitor;

import app.data.DataRepository;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LockSyncContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final DataRepository store;

    public LockSyncContinuation(DataRepository repository, Continuation continuation) {
        super(continuation);
        this.store = repository;
    }

    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks the frame as resumed, so the re-entered call reuses its saved state.
        this.state |= Integer.MIN_VALUE;
        return this.store.syncLockState(null, this);
    }
}
