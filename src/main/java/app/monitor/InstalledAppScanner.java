/*
 * Lists the apps on the device as InstalledApp entries, skipping this app's own package and
 * "vn.quavator.quanlymaycon". A first pass takes every launcher activity with its label and
 * first-install time. If QUERY_ALL_PACKAGES is granted, a second pass adds non-system packages the
 * first pass missed, without an install time. Any exception outside the per-package lookup ends
 * the scan, and the entries gathered so far are returned, sorted with SortComparator(2).
 */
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

import com.google.firebase.Timestamp;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import vn.quavator.quanlymaycon.child.InstalledApp;

public abstract class InstalledAppScanner {
    public static final CoroutineScope ioScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

    /**
     * Runs the PackageManager queries on the calling thread. If the first query throws, the result
     * is an empty list.
     */
    public static List loadInstalledApps(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PackageManager pm = context.getPackageManager();
        ArrayList<InstalledApp> apps = new ArrayList<>();
        try {
            // MAIN plus LAUNCHER matches the activities a launcher would show. MATCH_ALL asks the
            // platform not to filter the matches.
            Intent launchIntent = new Intent("android.intent.action.MAIN", null);
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            // API 33 and later take flag objects. Older releases take int flags.
            List<ResolveInfo> resolveInfoList = Build.VERSION.SDK_INT >= 33
                    ? pm.queryIntentActivities(launchIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL))
                    : pm.queryIntentActivities(launchIntent, PackageManager.MATCH_ALL);
            Intrinsics.checkNotNull(resolveInfoList);
            // A package with several launcher activities yields one entry per activity, since this
            // pass does not remove repeats.
            for (ResolveInfo ri : resolveInfoList) {
                ActivityInfo ai = ri.activityInfo;
                String packageName = ai.packageName;
                // Skips this app's own package and "vn.quavator.quanlymaycon".
                if (!Intrinsics.areEqual(packageName, context.getPackageName()) && !Intrinsics.areEqual(packageName, "vn.quavator.quanlymaycon")) {
                    CharSequence labelSeq = ri.loadLabel(pm);
                    String label = labelSeq != null ? labelSeq.toString() : null;
                    // loadLabel returning null falls back to the package name, so every entry has
                    // a label.
                    if (label == null) label = packageName;
                    Timestamp installedDate = null;
                    // getPackageInfo can throw for a package that vanished since the query. This
                    // inner catch keeps the entry, with a null date, instead of ending the scan.
                    try {
                        PackageInfo pi = Build.VERSION.SDK_INT >= 33
                                ? pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                                : pm.getPackageInfo(packageName, 0);
                        // firstInstallTime is milliseconds since the epoch, wrapped as a Firebase
                        // Timestamp.
                        installedDate = new Timestamp(new Date(pi.firstInstallTime));
                    } catch (Exception ignored) {
                    }
                    Intrinsics.checkNotNull(packageName);
                    Intrinsics.checkNotNull(label);
                    apps.add(new InstalledApp(packageName, label, installedDate, null));
                }
            }
            // Without QUERY_ALL_PACKAGES, only launcher entries appear.
            if (context.checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") == PackageManager.PERMISSION_GRANTED) {
                List<ApplicationInfo> allApps = Build.VERSION.SDK_INT >= 33
                        ? pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
                        : pm.getInstalledApplications(0);
                Intrinsics.checkNotNull(allApps);
                // apps is a Collection, so the capacity is its current size, not the default 10.
                int capacity = CollectionsKt.collectionSizeOrDefault(apps, 10);
                ArrayList existing = new ArrayList<>(capacity);
                for (InstalledApp app : apps) {
                    existing.add(app.getPackageName());
                }
                // The set of first-pass package names lets the second pass skip anything already
                // listed.
                Set existingSet = CollectionsKt.toSet(existing);
                for (ApplicationInfo ai : allApps) {
                    if (!existingSet.contains(ai.packageName)
                            && !Intrinsics.areEqual(ai.packageName, context.getPackageName())
                            && !Intrinsics.areEqual(ai.packageName, "vn.quavator.quanlymaycon")
                            && (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        CharSequence labelSeq = ai.loadLabel(pm);
                        String label = labelSeq != null ? labelSeq.toString() : null;
                        if (label == null) label = ai.packageName;
                        Intrinsics.checkNotNull(label);
                        // Entries from this pass carry no install time.
                        apps.add(new InstalledApp(ai.packageName, label, null, null));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // sortedWith returns a new list and leaves apps unchanged.
        return CollectionsKt.sortedWith(apps, new SortComparator(2));
    }
}
