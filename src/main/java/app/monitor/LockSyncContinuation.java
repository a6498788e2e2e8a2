package app.monitor;

import data.DataRepository;

public final class LockSyncContinuation extends k2.c_2 {
    public Object result;
    public int state;
    public final DataRepository store;

    public LockSyncContinuation(DataRepository repository, i2.d_2 continuation) {
        super(continuation);
        this.store = repository;
    }

    /**
     * Stores the resumed result, sets the sign bit of state, and re-enters syncLockState with a
     * null first argument.
     */
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.store.syncLockState(null, this);
    }
}
