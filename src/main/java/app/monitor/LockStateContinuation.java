/*
 * Continuation frame for the suspending DataRepository.loadLockState. On resume it keeps the
 * result and re-enters loadLockState with itself, so execution continues after the suspension
 * point.
 */
package app.monitor;

import app.data.DataRepository;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LockStateContinuation extends ContinuationImpl {
    public DataRepository cachedStore;
    public Object result;
    public int state;
    public final DataRepository store;

    public LockStateContinuation(DataRepository repository, Continuation continuation) {
        super(continuation);
        this.store = repository;
    }

    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting bit 31 of state marks the frame as resumed, which lets loadLockState reuse it
        // rather than build a new one.
        this.state |= Integer.MIN_VALUE;
        return this.store.loadLockState(this);
    }
}
