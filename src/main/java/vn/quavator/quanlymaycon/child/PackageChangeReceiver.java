/*
 * Reacts to app install and removal broadcasts. It takes the package name from the intent's data
 * and skips this app, the named parent package and updates. It then runs a BlockedInstallCheck on
 * InstalledAppScanner's IO scope, with true for an install and false for a removal.
 */
package vn.quavator.quanlymaycon.child;

import app.monitor.BlockedInstallCheck;
import app.monitor.InstalledAppScanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlinx.coroutines.BuildersKt;

/**
 * Theo dõi việc cài đặt (PACKAGE_ADDED) và gỡ (PACKAGE_REMOVED) ứng dụng;
 * các lần cập nhật (REPLACING) bị bỏ qua.
 */
public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data;
        // Package broadcasts carry a URI such as package:com.example.game, and its scheme-specific
        // part is the bare package name; with no intent or data, the receiver returns.
        String packageName = intent != null && (data = intent.getData()) != null ? data.getSchemeSpecificPart() : null;
        if (packageName == null) return;

        // Bỏ qua gói của chính ứng dụng và gói vn.quavator.quanlymaycon
        String childPkg = context.getPackageName();
        if (packageName.equals(childPkg) || packageName.equals("vn.quavator.quanlymaycon")) return;

        String action = intent.getAction();
        if (action == null) return;

        BlockedInstallCheck task;
        if (action.equals("android.intent.action.PACKAGE_ADDED")) {
            // An app update arrives as REMOVED then ADDED, both with REPLACING set, so both are
            // skipped and only real installs and removals are checked.
            if (intent.getBooleanExtra("android.intent.extra.REPLACING", false)) return;
            task = new BlockedInstallCheck(context, true, packageName, null);
        } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
            if (intent.getBooleanExtra("android.intent.extra.REPLACING", false)) return;
            task = new BlockedInstallCheck(context, false, packageName, null);
        } else {
            return;
        }
        // The check runs as a coroutine on an IO scope, so onReceive returns without waiting for
        // it.
        BuildersKt.launch(InstalledAppScanner.ioScope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, task);
    }
}
