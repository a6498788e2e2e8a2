package app.monitor;

import data.DataRepository;

public final class LockStateContinuation extends k2.c_2 {
    public DataRepository cachedStore;
    public Object result;
    public int state;
    public final DataRepository store;

    public LockStateContinuation(DataRepository repository, i2.d_2 continuation) {
        super(continuation);
        this.store = repository;
    }

    /**
     * Stores the resumed result and sets the sign bit of state, then re-enters loadLockState with
     * this object.
     */
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.store.loadLockState(this);
    }
}
