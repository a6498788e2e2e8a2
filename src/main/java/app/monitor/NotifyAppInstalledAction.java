/*
 * Coroutine body that records a newly installed app for one device. It first adds the app to the
 * pending list in the lock engine's repository, then writes an "app_installed" activity log entry
 * that names the app. The two writes sit in separate try blocks, so the log entry is still
 * attempted when the pending-app write fails.
 */
package app.monitor;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class NotifyAppInstalledAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String appName;
    public final String deviceId;
    public final String deviceName;
    public Object scope;

    public NotifyAppInstalledAction(String deviceId, String deviceName, String appName, Continuation continuation) {
        super(2, continuation);
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.appName = appName;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // The copy keeps the device and app values, so every run built by create writes the same
        // app.
        NotifyAppInstalledAction action = new NotifyAppInstalledAction(this.deviceId, this.deviceName, this.appName, continuation);
        action.scope = scope;
        return action;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        NotifyAppInstalledAction action = (NotifyAppInstalledAction) create((CoroutineScope) scope, (Continuation) continuation);
        // The step's own result is not passed on; invoke always returns the unit value.
        Unit unit = Unit.INSTANCE;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before either write runs.
        ResultKt.throwOnFailure(result);
        try {
            LockEngine.repository.addPendingApp(this.deviceId, this.deviceName, this.appName);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        try {
            // Errors from either write are swallowed, and the step always returns the unit value.
            LockEngine.repository.logActivity("app_installed", "App mới vừa cài: " + this.appName + " (đang chờ bố/mẹ duyệt)");
            return Unit.INSTANCE;
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            return Unit.INSTANCE;
        }
    }
}
