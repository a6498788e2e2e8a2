package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kotlinx.coroutines.Dispatchers;

import vn.quavator.quanlymaycon.child.InstalledApp;

public abstract class InstalledAppScanner {
    public static final D2.e ioScope = z2.E_2.b(Dispatchers.getIO());

    /**
     * Lists launcher apps, plus other non-system apps when QUERY_ALL_PACKAGES is granted. An
     * exception ends the scan, and the apps gathered so far are still returned sorted.
     */
    public static List loadInstalledApps(Context context) {
        s2.h.e(context, "context");
        PackageManager pm = context.getPackageManager();
        ArrayList<InstalledApp> apps = new ArrayList<>();
        try {
            Intent launchIntent = new Intent("android.intent.action.MAIN", null);
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            // API 33 and later take flags from B.c_2. Older releases take int flags.
            List<ResolveInfo> resolveInfoList = Build.VERSION.SDK_INT >= 33
                    ? pm.queryIntentActivities(launchIntent, B.c_2.e())
                    : pm.queryIntentActivities(launchIntent, 131072);
            s2.h.b(resolveInfoList);
            for (ResolveInfo ri : resolveInfoList) {
                ActivityInfo ai = ri.activityInfo;
                String packageName = ai.packageName;
                // Skips this app's own package and "vn.quavator.quanlymaycon".
                if (!s2.h.a(packageName, context.getPackageName()) && !s2.h.a(packageName, "vn.quavator.quanlymaycon")) {
                    CharSequence labelSeq = ri.loadLabel(pm);
                    String label = labelSeq != null ? labelSeq.toString() : null;
                    if (label == null) label = packageName;
                    a1.p_2 installedDate = null;
                    // A failed info lookup leaves the install date null and still lists the app.
                    try {
                        PackageInfo pi = Build.VERSION.SDK_INT >= 33
                                ? pm.getPackageInfo(packageName, B.c_2.d())
                                : pm.getPackageInfo(packageName, 0);
                        installedDate = new a1.p_2(new Date(pi.firstInstallTime));
                    } catch (Exception ignored) {
                    }
                    s2.h.b(packageName);
                    s2.h.b(label);
                    apps.add(new InstalledApp(packageName, label, installedDate, null));
                }
            }
            // 0 is PERMISSION_GRANTED. Without it, only launcher entries appear.
            if (context.checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") == 0) {
                List<ApplicationInfo> allApps = Build.VERSION.SDK_INT >= 33
                        ? pm.getInstalledApplications(B.c_2.c())
                        : pm.getInstalledApplications(0);
                s2.h.b(allApps);
                int mapCapacity = g2.j_2.k0(apps);
                ArrayList existing = new ArrayList<>(mapCapacity);
                for (InstalledApp app : apps) {
                    existing.add(app.getPackageName());
                }
                // Packages already found by the launcher query are not added again in the second
                // pass.
                Set existingSet = g2.h.u0(existing);
                for (ApplicationInfo ai : allApps) {
                    if (!existingSet.contains(ai.packageName)
                            && !s2.h.a(ai.packageName, context.getPackageName())
                            && (ai.flags & 1) == 0) {
                        CharSequence labelSeq = ai.loadLabel(pm);
                        String label = labelSeq != null ? labelSeq.toString() : null;
                        if (label == null) label = ai.packageName;
                        s2.h.b(label);
                        apps.add(new InstalledApp(ai.packageName, label, null, null));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return g2.h.m0(new SortComparator(2), apps);
    }
}
