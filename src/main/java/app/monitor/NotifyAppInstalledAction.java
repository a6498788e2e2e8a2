package app.monitor;

/**
 * Records a newly installed app as pending and writes an activity log entry. Each write fails
 * independently of the other.
 */
public final class NotifyAppInstalledAction extends k2.i_2 implements r2.p_2 {
    public final String $appName;
    public final String $deviceId;
    public final String $deviceName;
    public Object arg;

    public NotifyAppInstalledAction(String deviceId, String deviceName, String appName, i2.d_2 continuation) {
        super(continuation);
        this.$deviceId = deviceId;
        this.$deviceName = deviceName;
        this.$appName = appName;
    }

    @Override
    public final i2.d_2 create(Object scope, i2.d_2 continuation) {
        NotifyAppInstalledAction notifyAppInstalledAction = new NotifyAppInstalledAction(this.$deviceId, this.$deviceName, this.$appName, continuation);
        notifyAppInstalledAction.arg = scope;
        return notifyAppInstalledAction;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        NotifyAppInstalledAction notifyAppInstalledAction = (NotifyAppInstalledAction) create((z2.B_2) scope, (i2.d_2) continuation);
        f2.i_2 unit = f2.i_2.a;
        notifyAppInstalledAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        P1.u_2.L(result);
        try {
            // A failure here does not prevent the log write below.
            LockEngine.repository.addPendingApp(this.$deviceId, this.$deviceName, this.$appName);
        } catch (Throwable th) {
            P1.u_2.d(th);
        }
        try {
            // Errors from either write go to P1.u_2.d, and the step always returns the unit value.
            LockEngine.repository.logActivity("app_installed", "App mới vừa cài: " + this.$appName + " (đang chờ bố/mẹ duyệt)");
            return f2.i_2.a;
        } catch (Throwable th2) {
            P1.u_2.d(th2);
            return f2.i_2.a;
        }
    }
}
