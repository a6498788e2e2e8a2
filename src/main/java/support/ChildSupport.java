/*
 * Stateless static helpers. startCommandService always sends the same START action. resolvePackage
 * tries three kinds of match in order and returns the first hit, so a lock whose appId is an
 * installed package never falls back to matching by name.
 */
package support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.monitor.AppCatalog;
import app.monitor.KnownApp;

import java.util.List;

import vn.quavator.quanlymaycon.child.AppLockDoc;
import vn.quavator.quanlymaycon.child.CommandService;
import vn.quavator.quanlymaycon.child.InstalledApp;

/** Helpers shared by the receivers, the main screen and the blocking service. */
public final class ChildSupport {
    private ChildSupport() {
    }

    /** Starts the background service, as a foreground service from API 26. */
    public static void startCommandService(Context context) {
        Intent svcIntent = new Intent(context, CommandService.class);
        svcIntent.setAction("vn.quavator.quanlymaycon.child.START");
        // From API 26, startForegroundService requires the started service to call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(svcIntent);
        } else {
            context.startService(svcIntent);
        }
    }

    /**
     * The installed package a lock stands for: appId when it is an installed package, else an
     * installed app whose name matches appName or appId (ignoring case), else the catalog package
     * for that name when it is installed. Null when none is installed.
     */
    public static String resolvePackage(AppLockDoc lock, List<InstalledApp> installed) {
        String appId = lock.getAppId();
        String appName = lock.getAppName();
        for (InstalledApp app : installed) {
            if (app.getPackageName().equals(appId)) {
                return appId;
            }
        }
        for (InstalledApp app : installed) {
            // Apps with an empty name are skipped, so an empty appName or appId cannot match them.
            if (!app.getAppName().isEmpty()
                    && (app.getAppName().equalsIgnoreCase(appName) || app.getAppName().equalsIgnoreCase(appId))) {
                return app.getPackageName();
            }
        }
        // appId is looked up as a catalog name only when appName finds no entry, and the catalog
        // package counts only if it is in installed.
        KnownApp known = AppCatalog.findByName(appName);
        if (known == null) {
            known = AppCatalog.findByName(appId);
        }
        if (known != null) {
            for (InstalledApp app : installed) {
                if (app.getPackageName().equals(known.packageName)) {
                    return known.packageName;
                }
            }
        }
        return null;
    }
}
