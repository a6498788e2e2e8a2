/*
 * Exercises the app's activity, services and receivers against the Firebase auth and Firestore
 * instances of the test process. Tests play the parent by merging fields into this device's
 * devices document, which is keyed by the signed-in uid. They then call poll(), which idles the
 * main looper and sleeps, until the screen texts, the service's fields, LockEngine's static state
 * or stored documents show the change. Tests that pair first start CommandService and wait for its
 * listeners, so the new status has something to observe it.
 */
package vn.quavator.quanlymaycon.child;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import app.monitor.LockEngine;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the default instance, so the test writes the parent's fields and reads the app's
     * writes through it.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** Methods share the process's store: each starts from an unpaired device. */
    @Before
    public void unpaired() {
        // Before sign-in there is no device document to reset. The merge undoes pair(): status
        // goes back and parentId is removed, while childName and every other field stay.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) parent(Map.of("status", "unpaired", "parentId", FieldValue.delete()));
    }

    @Test
    public void appStartShowsPairingCodeAndStartsService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The code must be stored and also be on screen. Each device() call is a fresh read.
        assertTrue(poll(() -> device().getString("pairingCode") != null && texts(activity).contains(device().getString("pairingCode"))));
        // matches() must cover the whole string, so the code is exactly six digits, such as
        // 042917.
        assertTrue(device().getString("pairingCode").matches("\\d{6}"));
        assertEquals("unpaired", device().getString("status"));
        // setup() alone, without startService(), must have asked for CommandService. Only the
        // first recorded start is checked.
        assertEquals(CommandService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void parentPairsThenUnpairs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommandService service = startService();
        // The code is read while unpaired, since it must leave the screen once paired and come
        // back after unpairing.
        String code = device().getString("pairingCode");
        pair();
        // The paired line is formatted with the childName that pair() writes.
        assertTrue(poll(() -> texts(activity).contains(activity.getString(R.string.main_paired, "An"))));
        assertFalse(texts(activity).contains(code));
        // registration is read straight from the service: it is set while paired and is null again
        // after unpairing.
        assertNotNull(service.registration);
        parent(Map.of("status", "unpaired", "parentId", FieldValue.delete()));
        assertTrue(poll(() -> texts(activity).contains(code)));
        assertFalse(texts(activity).contains(activity.getString(R.string.main_messages)));
        assertNull(service.registration);
    }

    @Test
    public void permissionButtonsRequestAndResultRedraws() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantButton(activity, R.string.perm_microphone_title).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. The shadow grant comes first,
        // so any check of the held permission during the redraw also passes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(texts(activity).contains("\u2713 " + activity.getString(R.string.perm_microphone_title)));
        // The device-admin row goes through an activity result.
        grantButton(activity, R.string.perm_admin_title).performClick();
        Intent adminIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminIntent.getAction());
        // The admin is activated before the result arrives, so the redrawn row counts it as
        // granted.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        // receiveResult looks up the request code this intent was started with, and the activity
        // hands the result to the launcher registered under that code.
        shadowOf(activity).receiveResult(adminIntent, Activity.RESULT_OK, null);
        assertTrue(texts(activity).contains("\u2713 " + activity.getString(R.string.perm_admin_title)));
    }

    @Test
    public void serviceRunsInForegroundReportsOnlineAndRestarts() throws Exception {
        CommandService service = startService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(poll(() -> Boolean.TRUE.equals(device().getBoolean("online")) && device().getString("fcmToken") != null));
        // The list is cleared so the next check sees only a start caused by the boot broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommandService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(CommandService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        push.onNewToken("token-2");
        // The token is read without polling, so it must already be stored when onNewToken returns.
        assertEquals("token-2", device().getString("fcmToken"));
    }

    @Test
    public void adminDisabledLogsAndPushesTamperAlert() throws Exception {
        startService();
        pair();
        // Waits until LockEngine holds the paired document, before it is cleared below.
        assertTrue(poll(() -> LockEngine.deviceDoc != null && "parent1".equals(LockEngine.deviceDoc.getParentId())));
        LockEngine.deviceDoc = null; // as in a fresh process, where the receiver runs before any listener
        new MyDeviceAdminReceiver().onDisabled(app, new Intent());
        assertTrue(poll(() -> find("activityLog", "admin_disabled").size() == 1 && find("pushRequests", "admin_disabled").size() == 1));
        // The detail still begins with the childName An, even though deviceDoc was cleared.
        assertTrue(find("activityLog", "admin_disabled").get(0).getString("detail").startsWith("An: "));
        assertEquals("tamper_alert", find("pushRequests", "admin_disabled").get(0).getString("type"));
    }

    @Test
    public void pairingAgainBringsBackMessagesAndAppLocks() throws Exception {
        // The game is registered before anything starts, so it is present whenever the app lists
        // launcher apps.
        installGame();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService();
        pair();
        db.collection("messages").add(Map.of("deviceId", uid(), "content", "Ve som", "readAt", new Date()));
        db.collection("appLocks").add(Map.of("deviceId", uid(), "parentId", "parent1", "appId", "com.game", "appName", "Game", "locked", true));
        assertTrue(poll(() -> texts(activity).contains("Ve som") && !LockEngine.appLocks.isEmpty()));
        parent(Map.of("status", "unpaired", "parentId", FieldValue.delete()));
        assertTrue(poll(() -> LockEngine.appLocks.isEmpty()));
        pair();
        // The same message must be shown again after pairing anew.
        assertTrue(poll(() -> texts(activity).contains("Ve som")));
        // attempt() also asserts that BlockedAppActivity is started, so the lock is back as well.
        attempt(Robolectric.buildService(AppBlockService.class).create().get(), true);
    }

    @Test
    public void blockAttemptAlertsOnlyWhenBlockScreenNeverShows() throws Exception {
        installGame();
        startService();
        pair();
        db.collection("appLocks").add(Map.of("deviceId", uid(), "parentId", "parent1", "appId", "com.game", "appName", "Game", "locked", true));
        // Waits for the lock, and for the game as the one installed app, to be loaded.
        assertTrue(poll(() -> !LockEngine.appLocks.isEmpty() && LockEngine.installedApps.size() == 1));
        AppBlockService blocker = Robolectric.buildService(AppBlockService.class).create().get();
        attempt(blocker, true);
        // This time the block screen never shows, so after the five-second idle one suppressed
        // entry must appear in both collections.
        attempt(blocker, false);
        assertTrue(poll(() -> find("activityLog", "suppressed").size() == 1 && find("pushRequests", "suppressed").size() == 1));
        attempt(blocker, false);
        // assertFalse over 30 rounds, about 300 ms: a second attempt whose screen never shows must
        // not add another log entry.
        assertFalse(poll(() -> find("activityLog", "suppressed").size() > 1, 30));
    }

    private void installGame() {
        ComponentName game = new ComponentName("com.game", "com.game.Main");
        // The launcher filter makes the game appear in queries for MAIN/LAUNCHER activities.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
    }

    /** Opens the locked app; the block screen's window shows up when shown is true. */
    private void attempt(AppBlockService blocker, boolean shown) {
        blocker.onAccessibilityEvent(window("com.game", "com.game.Main"));
        // The block screen must be started at once for the game's window, before any delay.
        assertEquals(BlockedAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A window event from this app's own package with BlockedAppActivity's class is what marks
        // the block screen as shown.
        if (shown) blocker.onAccessibilityEvent(window(app.getPackageName(), BlockedAppActivity.class.getName()));
        // Advances the looper's clock by five seconds, so any task the blocker posted with a delay
        // in that span runs before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static AccessibilityEvent window(String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    private CommandService startService() throws Exception {
        // buildService calls create and onStartCommand directly, so nothing is recorded as
        // started. The poll then waits for the service to register its listeners.
        CommandService service = Robolectric.buildService(CommandService.class).create().startCommand(0, 1).get();
        assertTrue(poll(() -> !service.listeners.isEmpty()));
        return service;
    }

    private void pair() {
        parent(Map.of("status", "paired", "parentId", "parent1", "childName", "An"));
    }

    private void parent(Map<String, Object> fields) {
        // The merge keeps fields that are not named, such as pairingCode, and FieldValue.delete()
        // removes a field.
        db.collection("devices").document(uid()).set(fields, SetOptions.merge());
    }

    private static String uid() {
        // With no user signed in, reads and writes go to a document whose id is none.
        return FirebaseAuth.getInstance().getCurrentUser() == null ? "none" : FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private DocumentSnapshot device() {
        return db.collection("devices").document(uid()).get().getResult();
    }

    /** This device's documents of a collection that carry the alert kind as action or data.kind. */
    private List<DocumentSnapshot> find(String collection, String kind) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (DocumentSnapshot doc : db.collection(collection).get().getResult().getDocuments()) {
            Object data = doc.get("data");
            // The parentheses hold the whole kind test, and after it the owner must be this
            // device: fromDeviceId in pushRequests, deviceId elsewhere. For example, a
            // pushRequests document with type tamper_alert, data.kind admin_disabled and
            // fromDeviceId equal to uid() matches kind admin_disabled.
            if ((kind.equals(doc.getString("action")) || data instanceof Map && kind.equals(((Map<?, ?>) data).get("kind")))
                    && uid().equals(doc.getString(collection.equals("pushRequests") ? "fromDeviceId" : "deviceId"))) {
                found.add(doc);
            }
        }
        return found;
    }

    private static View grantButton(Activity activity, int titleId) {
        TextView title = findText(activity.getWindow().getDecorView(), "\u2717 " + activity.getString(titleId));
        ViewGroup rows = (ViewGroup) title.getParent();
        // The button is the second sibling after the cross-marked title, so a title at index 3
        // gives the button at index 5. Once a row is granted its title loses the cross, findText
        // returns null and getParent throws.
        return rows.getChildAt(rows.indexOfChild(title) + 2);
    }

    private static TextView findText(View view, String text) {
        // Searches depth-first and the first match wins. Unlike collect(), it also searches views
        // that are not visible. contentEquals compares against any CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are kept here, unlike in StartApp's printout.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static boolean poll(BooleanSupplier condition) throws InterruptedException {
        return poll(condition, 1000);
    }

    /**
     * Idles before each check so that posted callbacks run first. It returns true at the first hit
     * and false after rounds checks, each at least 10 ms apart, so 1000 rounds take over ten
     * seconds.
     */
    static boolean poll(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
