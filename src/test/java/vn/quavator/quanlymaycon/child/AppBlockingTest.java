/*
 * Robolectric tests for app blocking: AppBlockService receives window-change accessibility events
 * and starts BlockedAppActivity over an app covered by a lock or a lock_apps schedule, and new
 * installs can be held until the parent approves them. setUp pairs the device in Firestore, fakes
 * three launchable apps, starts CommandService and waits until its package receiver is registered
 * and LockEngine lists those three apps; only then is the accessibility service created. Tests act
 * as the parent by writing Firestore documents, drive the main looper or the IO coroutine scope
 * until the effects land, and inspect started intents, activity-log entries and TamperMonitor log
 * lines.
 */
package vn.quavator.quanlymaycon.child;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import app.monitor.InstalledAppScanner;
import app.monitor.LockEngine;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.JobKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 11-13: the block screen over locked apps, lock_apps schedules, new installs held for approval. */
@RunWith(RobolectricTestRunner.class)
public class AppBlockingTest {
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private Application app;
    private String uid;
    private ServiceController<CommandService> command;
    private AppBlockService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInAnonymously();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The parent has paired the device.
        db.collection("devices").document(uid).set(map("status", "paired", "parentId", "p1", "childName", "An"));
        // installedApps must hold exactly these three before any test runs, which the later counts
        // of 3 and 4 depend on.
        install("com.roblox.client", "Roblox");
        install("com.duolingo", "Duolingo");
        install("vn.example.ff", "Free Fire");
        command = Robolectric.buildService(CommandService.class).create().startCommand(0, 1);
        // Both parts must be ready, because install and removal broadcasts sent before the
        // receiver is registered would not reach it.
        await(() -> command.get().receiverRegistered && LockEngine.installedApps.size() == 3);
        service = Robolectric.buildService(AppBlockService.class).create().get();
    }

    @After
    public void tearDown() {
        command.destroy();
        // Deletes everything the tests wrote under this device's id in these collections; the
        // device document stays and is overwritten by the next set.
        for (String c : new String[]{"appLocks", "schedules", "unlockRequests", "activityLog", "pendingApps"}) {
            for (DocumentSnapshot d : docs(c)) d.getReference().delete();
        }
    }

    @Test
    public void lockedAppIsCoveredByBlockScreen() {
        // The parent locks "Roblox" by name; the lock resolves to the installed package.
        lockRoblox();
        Intent blocked = open("com.roblox.client");
        assertEquals(BlockedAppActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("Roblox", blocked.getStringExtra("name"));
        // Duolingo has no lock, so opening it starts no activity.
        assertNull(open("com.duolingo"));

        BlockedAppActivity screen = Robolectric.buildActivity(BlockedAppActivity.class, blocked).setup().get();
        // Child 2 of the block screen's layout is the button that asks for an unlock, and child 3
        // is the one that leaves the screen.
        Button ask = button(screen, 2);
        ask.performClick();
        idle();
        DocumentSnapshot request = docs("unlockRequests").get(0);
        assertEquals("unlock_app", request.getString("type"));
        // The request records the package, not the name the parent locked by.
        assertEquals("com.roblox.client", request.getString("appId"));
        // After one request, the button is disabled and relabelled, like the sent state on the
        // main screen.
        assertFalse(ask.isEnabled());
        assertEquals(screen.getString(R.string.lock_request_sent), ask.getText().toString());

        button(screen, 3).performClick();
        // Leaving starts the home screen and finishes the block screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());

        // The block screen never came up for this attempt: 5 s later the parent is alerted.
        afterCheck();
        await(() -> count("suppressed") == 1);
    }

    @Test
    public void suppressedAlertOnlyWhenScreenMissingAndNotWithinTenMinutes() {
        // The block screen came up for this attempt: no alert.
        lockRoblox();
        open("com.roblox.client");
        // An event from this app's own package with the BlockedAppActivity class is what tells the
        // service that the block screen came up.
        service.onAccessibilityEvent(event(app.getPackageName(), BlockedAppActivity.class.getName()));
        afterCheck();
        assertEquals(0, alerts());
        // It stays hidden: one alert, then none for repeated tries within ten minutes.
        for (int i = 0; i < 3; i++) {
            open("com.roblox.client");
            afterCheck();
            assertEquals(1, alerts());
        }
        // Only that first alert reaches the activity log as well.
        await(() -> count("suppressed") == 1);
    }

    @Test
    public void lockAppsScheduleBlocksTargetsOrGroups() {
        // A lock_apps schedule running now, every day, with no targets: games, social and video.
        long now = System.currentTimeMillis();
        DocumentReference schedule = db.collection("schedules").document("s1");
        schedule.set(map("deviceId", uid, "parentId", "p1", "type", "lock_apps", "enabled", true,
                "startTime", hhmm(now - 3600_000), "endTime", hhmm(now + 3600_000),
                "daysOfWeek", Arrays.asList(1, 2, 3, 4, 5, 6, 7), "targetAppIds", Arrays.asList()));
        idle();
        // TikTok is blocked even though it was never installed here, so the group match does not
        // depend on installedApps for it.
        assertEquals("TikTok", open("com.zhiliaoapp.musically").getStringExtra("name"));
        assertEquals("Free Fire", open("vn.example.ff").getStringExtra("name"));
        assertNull(open("com.duolingo"));
        // With targets, only those are blocked.
        schedule.update(map("targetAppIds", Arrays.asList("Duolingo")));
        idle();
        assertEquals("Duolingo", open("com.duolingo").getStringExtra("name"));
        assertNull(open("com.zhiliaoapp.musically"));
    }

    @Test
    public void newInstallWaitsForParentApproval() {
        db.collection("devices").document(uid).update(map("blockInstalls", true));
        // A fresh install, not a replacement; awaitIo waits for the IO-scope checks that write the
        // pending entry and the log entry.
        added("com.new.game", "New Game", false);
        DocumentSnapshot pending = docs("pendingApps").get(0);
        assertEquals("New Game", pending.getString("appName"));
        // The pending entry copies childName from the device document.
        assertEquals("An", pending.getString("deviceName"));
        assertEquals(1, count("app_installed"));
        Intent blocked = open("com.new.game");
        // The block intent marks the app as new through the newApp extra.
        assertTrue(blocked.getBooleanExtra("newApp", false));

        // The child asks from the block screen and the parent approves: the app opens.
        button(Robolectric.buildActivity(BlockedAppActivity.class, blocked).setup().get(), 2).performClick();
        idle();
        // Approval is the request's status changing to "approved"; after idling, the app opens
        // freely.
        docs("unlockRequests").get(0).getReference().update(map("status", "approved"));
        idle();
        assertNull(open("com.new.game"));

        // A removal updates the installed list.
        shadowOf(app.getPackageManager()).deletePackage("com.new.game");
        // The package is removed from the package manager before the broadcast, so the rescan
        // counts three apps again.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.new.game")));
        awaitIo();
        assertEquals(3, LockEngine.installedApps.size());
    }

    @Test
    public void installsAreHeldOnlyUnderBlockInstallsPolicy() {
        // Without blockInstalls, a new app is only added to the list: four apps, and nothing is
        // blocked.
        added("com.other.app", "Other", false);
        assertEquals(4, LockEngine.installedApps.size());
        assertNull(open("com.other.app"));
        db.collection("devices").document(uid).update(map("blockInstalls", true));
        idle();
        // An update is never held.
        added("com.other.app", "Other", true);
        assertNull(open("com.other.app"));
        // Without device admin, the store stays open under blockInstalls.
        assertNull(open("com.android.vending"));
        // With device admin but not device owner, this service blocks the Play Store and installers.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        // Once device admin is active, the store is blocked and shown under a fixed display name.
        assertEquals("CH Play / C\u00e0i \u0111\u1eb7t", open("com.android.vending").getStringExtra("name"));
    }

    private void lockRoblox() {
        // Locks by app name through add(), so Firestore picks the document id; the engine resolves
        // the name to the installed package.
        db.collection("appLocks").add(map("deviceId", uid, "parentId", "p1", "appId", "Roblox", "appName", "Roblox", "locked", true));
        idle();
    }

    private void added(String pkg, String label, boolean replacing) {
        install(pkg, label);
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // EXTRA_REPLACING tells the receiver whether this is an update of a package that was
        // already installed.
        app.sendBroadcast(intent.putExtra(Intent.EXTRA_REPLACING, replacing));
        awaitIo();
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Each fake app gets a main activity with a MAIN/LAUNCHER filter, so queries for launcher
        // activities find it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static AccessibilityEvent event(String pkg, String cls) {
        // TYPE_WINDOW_STATE_CHANGED is the event a switch of the foreground window produces; only
        // the package and class are filled in.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    /** The foreground app changes to pkg; returns the screen the app started, or null. */
    private Intent open(String pkg) {
        // The queue is cleared first so the returned intent can only come from this event; null
        // means the app was let through.
        shadowOf(app).clearNextStartedActivities();
        service.onAccessibilityEvent(event(pkg, pkg + ".Main"));
        return shadowOf(app).getNextStartedActivity();
    }

    private static Button button(BlockedAppActivity screen, int index) {
        // Walks from the content view to its ScrollView, then to the layout inside it, and takes
        // the child at the given index, so it depends on the block screen keeping that view shape.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (Button) ((ViewGroup) scroll.getChildAt(0)).getChildAt(index);
    }

    private static String hhmm(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Formats 24-hour HH:mm in local time, for example 14:05, which is the form schedules use.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments come as key, value pairs, and each key is cast to String; the result is a
        // mutable HashMap.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private List<DocumentSnapshot> docs(String collection) {
        // Every query filters by deviceId, so only this device's documents are read and cleaned
        // up.
        return db.collection(collection).whereEqualTo("deviceId", uid).get().getResult().getDocuments();
    }

    /** Activity-log entries with this action. */
    private int count(String action) {
        int n = 0;
        for (DocumentSnapshot d : docs("activityLog")) if (action.equals(d.getString("action"))) n++;
        return n;
    }

    private static int alerts() {
        // Alerts are counted as log lines under the TamperMonitor tag.
        return ShadowLog.getLogsForTag("TamperMonitor").size();
    }

    /** Past the 5 s check after a block attempt. */
    private static void afterCheck() {
        // Six seconds of looper time is one more than the 5 s check, so the check's callback has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until the install checks and their notices, run on the IO scope, are done. */
    private static void awaitIo() {
        idle();
        // Done when the IO scope's job has no child coroutines left, meaning every launched check
        // has finished.
        await(() -> !SequencesKt.any(JobKt.getJob(InstalledAppScanner.ioScope.getCoroutineContext()).getChildren()));
    }

    private static void await(BooleanSupplier condition) {
        // Up to 500 polls of about 10 ms each; the assert checks the condition once more after the
        // last poll.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
