/*
 * Checks the child's lock screen as the parent drives it. Each test changes the device document
 * dev or other collections, then inspects the LockActivity that the lock engine brings up. A
 * LockEngineTest instance starts a paired device in setUp and stops it in tearDown, and its static
 * helpers (dev, db, await, lockShown, scheduleNow) are imported for use here. shown() waits for
 * the engine to report the lock screen, then builds a new LockActivity, so each test inspects a
 * screen created after the lock took effect.
 */
package vn.quavator.quanlymaycon.child;

import static app.monitor.LockEngineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.view.accessibility.AccessibilityEvent;
import android.widget.*;
import app.monitor.LockEngineTest;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Used only for its device lifecycle; the static helpers imported from the same class act on
     * the device it starts.
     */
    final LockEngineTest device = new LockEngineTest();

    @Before
    public void setUp() {
        device.startPairedDevice();
    }

    @After
    public void tearDown() {
        device.stopDevice();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The lock screen that the engine started, as the system shows it. */
    static LockActivity shown() {
        await(LockEngineTest::lockShown);
        return Robolectric.buildActivity(LockActivity.class).setup().get();
    }

    static String text(TextView v) { return v.getText().toString(); }

    @Test
    public void parentLocksAndUnlocks() {
        // Locking shows child_lock_message. Unlocking must finish the screen and make the engine
        // report lockStatus "unlocked" on the device document.
        dev.update(Map.of("locked", true));
        LockActivity a = shown();
        assertEquals(a.getString(R.string.child_lock_message), text(a.getSubView()));
        dev.update(Map.of("locked", false));
        await(a::isFinishing);
        await(() -> "unlocked".equals(dev.get().getResult().getString("lockStatus")));
    }

    @Test
    public void scheduleAndTemporaryLockShowUntil() {
        // A lock_device schedule active now locks the screen; a temporary lock two hours ahead is
        // then written to the qlmc_child preferences.
        Map<String, Object> s = scheduleNow("lock_device");
        db.collection("schedules").document("night").set(s);
        LockActivity a = shown();
        long temp = System.currentTimeMillis() + 7_200_000;
        app().getSharedPreferences("qlmc_child", 0).edit().putLong("tempLockUntilMs", temp).commit();
        // While both apply, the subtext ends with the schedule's endTime, not with the temporary
        // lock's time.
        assertTrue(text(a.getSubView()).endsWith(a.getString(R.string.lock_temp_until, s.get("endTime"))));
        db.collection("schedules").document("night").delete();
        // Once the schedule is deleted, the temporary lock keeps the screen up and the subtext
        // switches to its end time, formatted by %tR as 24-hour hours:minutes.
        await(() -> text(a.getSubView()).endsWith(a.getString(R.string.lock_temp_until, String.format("%tR", temp))));
        assertFalse(a.isFinishing());
    }

    /**
     * Builds a message for this device whose content is its id, so rows can be matched by their
     * ending; only read messages get a readAt.
     */
    static Map<String, Object> message(String id, long sentMs, boolean read) {
        Map<String, Object> m = new HashMap<>(Map.of("deviceId", dev.getId(), "parentId", "p1", "content", id, "sentAt", new Date(sentMs)));
        if (read) m.put("readAt", new Date());
        return m;
    }

    @Test
    public void threeUnreadMessagesOpenOnTap() {
        dev.update(Map.of("locked", true));
        LockActivity a = shown();
        // m1 is read and m2 to m5 are unread, sent at 2000 to 5000 ms. The list is expected to
        // show three rows, m2 first and m4 last, so m5 is left out.
        for (int i = 1; i <= 5; i++) db.collection("messages").document("m" + i).set(message("m" + i, 1000L * i, i == 1));
        LinearLayout list = a.getMsgContainer();
        await(() -> list.getChildCount() == 3);
        assertTrue(text((TextView) list.getChildAt(0)).endsWith("m2") && text((TextView) list.getChildAt(2)).endsWith("m4"));
        // Drains earlier start intents so the next one read comes from this click.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        list.getChildAt(0).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m2", open.getStringExtra("messageId"));
    }

    @Test
    public void oneUnlockRequestPerLockSession() {
        dev.update(Map.of("locked", true, "lockSessionId", "s1"));
        LockActivity a = shown();
        // The padded reason is expected to be stored trimmed, as "bài tập".
        a.getReasonInput().setText(" bài tập ");
        a.getReqBtn().performClick();
        // The button disables after one request, so the second click writes nothing and exactly
        // one unlockRequests document exists.
        await(() -> !a.getReqBtn().isEnabled());
        a.getReqBtn().performClick();
        var sent = db.collection("unlockRequests").get().getResult().getDocuments();
        assertEquals(1, sent.size());
        assertEquals("bài tập", sent.get(0).getString("reason"));
        assertEquals("unlock_device", sent.get(0).getString("type"));
        assertEquals(a.getString(R.string.lock_request_sent), text(a.getReqBtn()));

        dev.update(Map.of("locked", false));
        await(a::isFinishing);
        // A new lockSessionId, s2, gives the new screen an enabled request button again.
        dev.update(Map.of("locked", true, "lockSessionId", "s2"));
        assertTrue(shown().getReqBtn().isEnabled());
    }

    @Test
    public void networkLabelWifiListAndConnect() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Network type 1 is ConnectivityManager.TYPE_WIFI; the capabilities below add the WIFI
        // transport and INTERNET to the same active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        WifiManager wm = app().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Nha");
        shadowOf(wm).setConnectionInfo(info);
        // Android hides the SSID without the fine location permission, so it is granted for the
        // status to show "Nha".
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        dev.update(Map.of("locked", true));
        LockActivity a = shown();
        assertTrue(text(a.getStatusView()).startsWith(a.getString(R.string.child_network_wifi_connected, "Nha")));

        // Tapping the status opens the Wi-Fi list; the scan results broadcast makes it refresh
        // with two networks.
        a.getStatusView().performClick();
        shadowOf(wm).setScanResults(List.of(ShadowScanResult.newInstance("Cafe", "b1", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("Nha", "b2", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Two networks give three children, and the first network, Cafe, sits at index 1.
        await(() -> a.wifiListContainer.getChildCount() == 3);
        Button cafe = (Button) a.wifiListContainer.getChildAt(1);
        assertTrue(text(cafe).startsWith("Cafe"));
        // Tapping an open network is expected to add a network suggestion for it and show
        // wifi_suggestion_note.
        cafe.performClick();
        assertEquals("Cafe", wm.getNetworkSuggestions().get(0).getSsid());
        assertEquals(a.getString(R.string.wifi_suggestion_note), text(a.messageView));
        shadowOf(info).setSSID("Cafe");
        // After the SSID becomes Cafe, four seconds of looper time are expected to close the
        // dialog and update the status label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(a.dialog);
        assertTrue(text(a.getStatusView()).startsWith(a.getString(R.string.child_network_wifi_connected, "Cafe")));
    }

    @Test
    public void enforcementBringsLockBackAndLocksHard() {
        // The app is made active admin and device owner, the setting in which the lock uses the
        // keyguard and lock task mode.
        DevicePolicyManager dpm = app().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app(), MyDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        dev.update(Map.of("locked", true, "blockInstalls", true));
        LockActivity a = shown();
        assertTrue(app().getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(shadowOf(a).isLockTask());
        AppBlockService gate = Robolectric.setupService(AppBlockService.class);
        // A window event from the lock screen itself must start nothing, while one from another
        // app must bring the lock screen back.
        gate.onAccessibilityEvent(windowOf(app().getPackageName(), LockActivity.class.getName()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        gate.onAccessibilityEvent(windowOf("com.game", "com.game.MainActivity"));
        assertTrue(lockShown());

        UserManager um = app().getSystemService(UserManager.class);
        // blockInstalls maps to the DISALLOW_INSTALL_APPS restriction, and clearing it must lift
        // the restriction.
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        dev.update(Map.of("blockInstalls", false));
        await(() -> !um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
    }

    /**
     * Builds a window state change event, the kind an accessibility service receives when a window
     * comes to the front.
     */
    static AccessibilityEvent windowOf(String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }
}
