package app.monitor;

/**
 * Coroutine step that sets the lock status to "unlocked".
 */
public final class ClearLockAction extends k2.i_2 implements r2.p_2 {
    public Object arg;

    public ClearLockAction(i2.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final i2.d_2 create(Object scope, i2.d_2 continuation) {
        ClearLockAction clearLockAction = new ClearLockAction(continuation);
        clearLockAction.arg = scope;
        return clearLockAction;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ClearLockAction clearLockAction = (ClearLockAction) create((z2.B_2) scope, (i2.d_2) continuation);
        f2.i_2 unit = f2.i_2.a;
        // The result of invokeSuspend is dropped, and invoke always returns the unit value.
        clearLockAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        P1.u_2.L(result);
        // Repository errors go to P1.u_2.d and are not rethrown.
        try {
            LockEngine.repository.updateLockStatus("unlocked");
        } catch (Throwable th) {
            P1.u_2.d(th);
        }
        return f2.i_2.a;
    }
}
