/*
 * Coroutine body that sets the lock status to "unlocked" through the lock engine's shared
 * repository. invoke builds a fresh copy that holds the scope and runs it once.
 */
package app.monitor;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ClearLockAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Holds the scope passed to create; invokeSuspend never reads it.
     */
    public Object arg;

    public ClearLockAction(Continuation continuation) {
        super(2, continuation);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        ClearLockAction clearLockAction = new ClearLockAction(continuation);
        clearLockAction.arg = scope;
        return clearLockAction;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The caller always gets the unit value back, whatever invokeSuspend returns.
        ClearLockAction clearLockAction = (ClearLockAction) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        clearLockAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown here, before the write is tried.
        ResultKt.throwOnFailure(result);
        // Repository errors are dropped, not rethrown.
        try {
            LockEngine.repository.updateLockStatus("unlocked");
        } catch (Throwable ignored) {
        }
        return Unit.INSTANCE;
    }
}
