/*
 * A coroutine body for one package change, built on SuspendLambda. create copies the context, the
 * added flag and the package into a new instance, invoke runs it, and invokeSuspend does all the
 * work without suspending. It first reloads LockEngine.installedApps, then treats the
 * pendingNewAppPackage pref as a single slot that names the app awaiting approval. An install
 * fills that slot only when the device is paired and BlockPolicy.decide, given blockInstalls and
 * the owner and admin status, says new installs are watched. It then launches
 * NotifyAppInstalledAction on InstalledAppScanner.ioScope.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.DeviceOwner;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.InstalledApp;

/**
 * Runs after another app was installed (added) or removed. It reloads the installed-app list. A new
 * app on a paired device that watches new installs becomes the app awaiting the parent's approval
 * (blocked until then) and the parent is told; removing that app ends the wait.
 */
public final class BlockedInstallCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final boolean added;
    public final String pkg;

    public BlockedInstallCheck(Context context, boolean added, String pkg, Continuation continuation) {
        // Arity 2 matches Function2, whose arguments are the scope and the continuation.
        super(2, continuation);
        this.context = context;
        this.added = added;
        this.pkg = pkg;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // A new instance is made for each run, so one check object can be launched more than once.
        return new BlockedInstallCheck(this.context, this.added, this.pkg, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((BlockedInstallCheck) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure passed in as the resume value is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        Context context = this.context;
        // The list is reloaded for both an install and a removal, before anything else, so the
        // name lookup below already sees the new app.
        LockEngine.installedApps = InstalledAppScanner.loadInstalledApps(context);
        SharedPreferences prefs = context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
        if (!this.added) {
            // The slot is cleared only when the removed package is the one awaiting approval;
            // removing any other app leaves it as it is.
            if (this.pkg.equals(prefs.getString("pendingNewAppPackage", null))) {
                prefs.edit().putString("pendingNewAppPackage", null).apply();
            }
            return Unit.INSTANCE;
        }
        DeviceDoc doc = LockEngine.deviceDoc;
        // A blank parent id counts as unpaired, the same rule DataRepository uses.
        boolean paired = doc != null && "paired".equals(doc.getStatus())
                && doc.getParentId() != null && !doc.getParentId().trim().isEmpty();
        if (!paired || !BlockPolicy.decide(doc.getBlockInstalls(), DeviceOwner.isDeviceOwner(context),
                DeviceOwner.isDeviceAdmin(context)).watchNewInstalls) {
            return Unit.INSTANCE;
        }
        // A second new app overwrites the slot, so only the latest install waits for approval.
        prefs.edit().putString("pendingNewAppPackage", this.pkg).apply();
        String appName = this.pkg;
        // The package name is kept when the list lacks the app; the loop does not break, so the
        // last match wins.
        for (InstalledApp app : LockEngine.installedApps) {
            if (app.getPackageName().equals(this.pkg)) {
                appName = app.getAppName();
            }
        }
        // A null child name becomes "Bé", but a blank one is kept as it is.
        String childName = doc.getChildName() == null ? "B\u00e9" : doc.getChildName();
        // The notice is launched without waiting, so this body returns before the parent is told.
        BuildersKt.launch(InstalledAppScanner.ioScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new NotifyAppInstalledAction(LockEngine.repository.getDeviceId(), childName, appName, null));
        return Unit.INSTANCE;
    }
}
