/*
 * Enforces app blocking from accessibility window-state changes. For each such event, it rebuilds
 * a map from package to display name of blocked apps, drawn from LockEngine's shared app locks,
 * the active 'lock_apps' schedules, the install-blocking policy and a pending new app. It then
 * either opens the lock screen while the device is locked, or starts BlockedAppActivity for a
 * blocked foreground package. Show and attempt times go into the 'qlmc_child' preferences, and a
 * BlockAlertRunnable is posted five seconds after each block attempt.
 */
package vn.quavator.quanlymaycon.child;

import app.component.ScheduleUtils;

import app.monitor.AppCatalog;
import app.monitor.BlockAlertRunnable;
import app.monitor.BlockDecision;
import app.monitor.BlockMode;
import app.monitor.BlockPolicy;
import app.monitor.KnownApp;
import app.monitor.LockEngine;

import kotlin.ResultKt;

import app.device.DeviceOwner;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import support.ChildSupport;

import kotlin.text.StringsKt;

public final class AppBlockService extends AccessibilityService {
    /**
     * Runs the delayed BlockAlertRunnable on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are handled; null events and every other event type are
        // ignored.
        if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            if (packageName != null) {
                String pkg = packageName.toString();
                if (pkg != null) {
                    // System UI windows are skipped entirely, before any lock check or logging.
                    if (pkg.equals("com.android.systemui")) {
                        return;
                    }
                    CharSequence className = event.getClassName();
                    String cls;
                    if (className == null || (cls = className.toString()) == null) {
                        cls = "";
                    }
                    // When BlockedAppActivity itself comes to the front, the time is stored as
                    // lastBlockShownMs, and the same event is still processed further.
                    if (StringsKt.endsWith(cls, "BlockedAppActivity", false)) {
                        SharedPreferences prefs = getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
                        long shownAt = System.currentTimeMillis();
                        prefs.edit().putLong("lastBlockShownMs", shownAt).apply();
                    }
                    // While the device is locked, LockScreenGate decides per window whether to
                    // show the lock screen. When the device is unlocked, the lock screen is never
                    // shown.
                    boolean locked = LockEngine.shouldBeLocked(LockEngine.INSTANCE);
                    boolean shouldShowLockScreen;
                    if (locked) {
                        String ownPackage = getPackageName();
                        shouldShowLockScreen = LockScreenGate.INSTANCE.shouldShowLockScreen(true, pkg, cls, ownPackage);
                    } else {
                        shouldShowLockScreen = false;
                    }
                    long now = System.currentTimeMillis();
                    // package name -> display name of every app that must be blocked
                    LinkedHashMap blocked = new LinkedHashMap<>();
                    // Adds per-app locks only when locked is true and resolvePackage finds a
                    // package. An empty app name falls back to the app id.
                    for (Pair<String, AppLockDoc> entry : LockEngine.appLocks) {
                        AppLockDoc lock = entry.getSecond();
                        if (lock.getLocked()) {
                            String resolved = ChildSupport.resolvePackage(lock, LockEngine.installedApps);
                            if (resolved == null) {
                                continue;
                            }
                            String appName = lock.getAppName();
                            if (appName.length() == 0) {
                                appName = lock.getAppId();
                            }
                            blocked.put(resolved, appName);
                        }
                    }
                    Iterable schedules = LockEngine.schedules;
                    ArrayList activeLocks = new ArrayList<>();
                    // Only 'lock_apps' schedules that are active at the current time take part.
                    for (Object o : schedules) {
                        ScheduleDoc doc = (ScheduleDoc) o;
                        if (Intrinsics.areEqual(doc.getType(), "lock_apps") && ScheduleUtils.isActiveAt(doc, now)) {
                            activeLocks.add(o);
                        }
                    }
                    for (ScheduleDoc doc : (ArrayList<ScheduleDoc>) activeLocks) {
                        if (doc.getTargetAppIds().isEmpty()) {
                            // no explicit targets: block every app in the restricted groups
                            Iterable catalog = AppCatalog.apps.values();
                            ArrayList restricted = new ArrayList<>();
                            // Catalog apps in the games, social or video groups are added even
                            // when not installed, named by their catalog display name or else by
                            // their package.
                            for (Object o : catalog) {
                                KnownApp app = (KnownApp) o;
                                if (kotlin.collections.SetsKt.setOf(new String[]{"games", "social", "video"}).contains(app.group)) {
                                    restricted.add(o);
                                }
                            }
                            ArrayList packages = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(restricted, 10));
                            for (KnownApp app : (ArrayList<KnownApp>) restricted) {
                                packages.add(app.packageName);
                            }
                            // toSet drops duplicate catalog packages before lookup.
                            for (String restrictedPackage : (Set<String>) CollectionsKt.toSet(packages)) {
                                KnownApp known = AppCatalog.findByPackage(restrictedPackage);
                                String displayName;
                                if (known == null || (displayName = known.displayName) == null) {
                                    displayName = restrictedPackage;
                                }
                                blocked.put(restrictedPackage, displayName);
                            }
                            // Installed apps are classified by package first and then by name. If
                            // neither matches, the group defaults to 'other', which is not
                            // blocked. Because this runs later, an installed app's own name
                            // replaces a catalog name for the same package.
                            for (InstalledApp app : LockEngine.installedApps) {
                                String appName = app.getAppName();
                                String appPackage = app.getPackageName();
                                KnownApp known = AppCatalog.findByPackage(appPackage);
                                String group;
                                if (known == null && (known = AppCatalog.findByName(appName)) == null) {
                                    group = "other";
                                } else {
                                    group = known.group;
                                }
                                if (kotlin.collections.SetsKt.setOf(new String[]{"games", "social", "video"}).contains(group)) {
                                    blocked.put(app.getPackageName(), app.getAppName());
                                }
                            }
                            // Group-based schedules skip the target-id loop below.
                            continue;
                        }
                        // Each target id is wrapped in a throwaway AppLockDoc so resolvePackage
                        // can map it. Ids that match no package are dropped, and the name falls
                        // back to the id when the doc's app name is empty.
                        for (String appId : doc.getTargetAppIds()) {
                            AppLockDoc lock = new AppLockDoc("", "", appId, appId, null, false);
                            String resolved = ChildSupport.resolvePackage(lock, LockEngine.installedApps);
                            if (resolved == null) {
                                continue;
                            }
                            String appName = lock.getAppName();
                            if (appName.length() == 0) {
                                appName = lock.getAppId();
                            }
                            blocked.put(resolved, appName);
                        }
                    }
                    DeviceDoc device = LockEngine.deviceDoc;
                    // A missing device doc means installs are not blocked.
                    boolean blockInstalls = device != null && device.getBlockInstalls();
                    BlockDecision decision = BlockPolicy.decide(blockInstalls,
                            DeviceOwner.isDeviceOwner(LockEngine.appContext),
                            DeviceOwner.isDeviceAdmin(LockEngine.appContext));
                    // Store packages are added only in device-admin fallback mode; other modes add
                    // nothing here.
                    if (decision.mode == BlockMode.DEVICE_ADMIN_FALLBACK) {
                        for (String storePackage : (Set<String>) decision.blockPackages) {
                            blocked.put(storePackage, "CH Play / C\u00e0i \u0111\u1eb7t");
                        }
                    }
                    // A pending new-app package stored in preferences is blocked as well.
                    String pendingPackage = LockEngine.appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
                            .getString("pendingNewAppPackage", null);
                    if (pendingPackage != null) {
                        Iterator iterator = LockEngine.installedApps.iterator();
                        Object found;
                        // A linear search for the first installed app with that package. found
                        // stays null when none matches, and the name then falls back to the
                        // package.
                        do {
                            if (!iterator.hasNext()) {
                                found = null;
                                break;
                            }
                            found = iterator.next();
                        } while (!Intrinsics.areEqual(((InstalledApp) found).getPackageName(), pendingPackage));
                        InstalledApp app = (InstalledApp) found;
                        String appName;
                        if (app == null || (appName = app.getAppName()) == null) {
                            appName = pendingPackage;
                        }
                        blocked.put(pendingPackage, appName);
                    }
                    // hit only feeds the log line; the block decision below reads the map again.
                    boolean hit = blocked.containsKey(pkg);
                    // Logging errors are caught so that a repository failure does not stop
                    // enforcement.
                    try {
                        LockEngine.repository.log("lock_gate",
                                "gate: show=" + shouldShowLockScreen + " locked=" + locked + " pkg=" + pkg + " cls=" + cls
                                + " blockedN=" + blocked.size() + " locksN=" + LockEngine.appLocks.size() + " hit=" + hit);
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                    // While locked, the lock screen takes priority, and no block screen starts
                    // even for a blocked package.
                    if (locked) {
                        if (shouldShowLockScreen) {
                            LockActivity.launch(this);
                        }
                        return;
                    }
                    // This app's own windows are never blocked, which keeps BlockedAppActivity
                    // from blocking itself.
                    if (pkg.equals(getPackageName())) {
                        return;
                    }
                    String blockedName = (String) blocked.get(pkg);
                    if (blockedName == null) {
                        return;
                    }
                    // newApp is true only when the foreground package is the pending new app; the
                    // preference is read again here.
                    boolean newApp = Intrinsics.areEqual(getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).getString("pendingNewAppPackage", null), pkg);
                    Intent intent = new Intent(this, BlockedAppActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
                    // CLEAR_TOP brings an existing block screen back instead of stacking another
                    // one above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("pkg", pkg);
                    intent.putExtra("name", blockedName);
                    intent.putExtra("newApp", newApp);
                    startActivity(intent);
                    long attemptAt = System.currentTimeMillis();
                    getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putLong("lastBlockAttemptMs", attemptAt)
                            .apply();
                    // The runnable receives the same attemptAt value that was just stored as
                    // lastBlockAttemptMs.
                    this.mainHandler.postDelayed(new BlockAlertRunnable(this, attemptAt, blockedName), 5000L);
                }
            }
        }
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        // The system may bind this service in a fresh process, before any screen or service ran.
        LockEngine.appContext = getApplicationContext();
    }
}
