/*
 * Robolectric tests for lock decisions driven by the device document and by schedules, run against
 * Firestore through the Firebase client. Each test starts from cleared LockEngine state, a
 * signed-in device whose document is written as paired, and a started CommandService, and it waits
 * until the engine has loaded that document. Tests act as the parent by writing documents, poll
 * with await while idling the main looper, and read results back from LockEngine, from the started
 * activities and from the stored document.
 */
package app.monitor;

import static app.component.ScheduleUtils.isActiveAt;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import vn.quavator.quanlymaycon.child.*;

@RunWith(RobolectricTestRunner.class)
public class LockEngineTest {
    public static final FirebaseFirestore db = FirebaseFirestore.getInstance();
    public static DocumentReference dev;
    static ServiceController<CommandService> svc;

    /** Fresh engine state; the device signs in, its service starts and the parent pairs it. */
    @Before
    public void startPairedDevice() {
        LockEngine.appContext = RuntimeEnvironment.getApplication();
        // Clearing lastLocked and deviceDoc makes each test start unlocked, and it makes the await
        // below wait for a fresh load instead of passing on leftover state.
        LockEngine.INSTANCE.setLastLocked(null);
        LockEngine.deviceDoc = null;
        FirebaseAuth.getInstance().signInAnonymously();
        dev = db.collection("devices").document(FirebaseAuth.getInstance().getCurrentUser().getUid());
        dev.set(Map.of("status", "paired", "parentId", "p1"));
        svc = Robolectric.buildService(CommandService.class).create().startCommand(0, 1);
        await(() -> LockEngine.deviceDoc != null);
    }

    /** Stops the service and removes what the parent wrote besides the device doc. */
    @After
    public void stopDevice() {
        svc.destroy();
        // The device document is left in place; the next setUp overwrites it with set, which
        // replaces all of its fields.
        for (String c : new String[]{"schedules", "messages", "unlockRequests"})
            for (DocumentSnapshot d : db.collection(c).get().getResult().getDocuments()) d.getReference().delete();
    }

    public static void await(BooleanSupplier done) {
        boolean ok = false;
        // Up to 1000 polls of about 5 ms each, idling the main looper so posted callbacks and
        // listeners run; the condition is checked before each idle, and the assert fails if it
        // never held.
        for (int i = 0; i < 1000 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(ok);
    }

    public static boolean lockShown() {
        // getNextStartedActivity consumes the intent, so each call sees only activities started
        // since the previous call; a match needs the class name to end in LockActivity.
        Intent i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null && i.getComponent().getClassName().endsWith("LockActivity");
    }

    public static boolean locked() {
        return LockEngine.shouldBeLocked(LockEngine.INSTANCE);
    }

    /** Waits out a deadline in real time, then lets the service's one-minute tick run. */
    static void tickAfter(long deadlineMs) {
        await(() -> System.currentTimeMillis() > deadlineMs);
        // Idling for 60 s advances Robolectric's looper clock but not the wall clock, which is why
        // the real-time wait comes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    @Test
    public void timedLockEndsAndTimedUnlockRelocks() {
        long end = System.currentTimeMillis() + 300;
        // The deadline is 300 ms away, and the lock screen must appear before it passes, which
        // shows that the timed lock takes effect first.
        dev.update(Map.of("locked", true, "lockedUntilMs", end));
        await(LockEngineTest::lockShown);
        tickAfter(end);
        assertFalse(locked());
        DocumentSnapshot d = dev.get().getResult();
        // Expiry is written back to the document: locked becomes false and lockedUntilMs is
        // removed.
        assertFalse(d.getBoolean("locked"));
        assertNull(d.get("lockedUntilMs"));

        long until = System.currentTimeMillis() + 300;
        // Only an unlock window is set while locked is false; once it runs out, the device locks
        // again and the document records it.
        dev.update(Map.of("unlockedUntilMs", until));
        tickAfter(until);
        assertTrue(dev.get().getResult().getBoolean("locked"));
        await(LockEngineTest::lockShown);
        // Only an explicit locked=false ends this relock.
        dev.update(Map.of("locked", false));
        await(() -> !locked());
    }

    /**
     * Builds a local-time timestamp in January 2024; day 1 is a Monday, so day d is weekday d,
     * from 1 for Monday to 7 for Sunday, and at(7, 8) is Sunday the 7th at 08:00.
     */
    static long at(int day, int hour) {
        // 1 January 2024 is a Monday.
        return new GregorianCalendar(2024, Calendar.JANUARY, day, hour, 0).getTimeInMillis();
    }

    static ScheduleDoc schedule(String start, String end, long day, boolean on) {
        // Only start, end, one day and enabled vary; the type is lock_device and the other fields
        // are empty or null.
        return new ScheduleDoc("", "", null, "lock_device", start, end, List.of(day), on, List.of());
    }

    @Test
    public void scheduleWindowsPastMidnightAndDays() {
        ScheduleDoc monNight = schedule("22:00", "07:00", 1L, true);
        // An overnight window belongs to the day it starts on. Monday 22:00 to 07:00 covers Monday
        // 23:00 and Tuesday 03:00, but not Monday 03:00, not Tuesday 23:00, and not its end,
        // Tuesday 07:00.
        assertTrue(isActiveAt(monNight, at(1, 23)) && isActiveAt(monNight, at(2, 3)));
        assertFalse(isActiveAt(monNight, at(1, 3)) || isActiveAt(monNight, at(2, 7)) || isActiveAt(monNight, at(2, 23)));
        ScheduleDoc sunMorning = schedule("08:00", "12:00", 7L, true);
        assertTrue(isActiveAt(sunMorning, at(7, 8)));
        // The start is inclusive and the end exclusive: 08:00 on Sunday is in, 12:00 is out, and
        // Monday 09:00 falls on another day.
        assertFalse(isActiveAt(sunMorning, at(7, 12)) || isActiveAt(sunMorning, at(1, 9)));
        // A disabled schedule never matches, and neither does one whose start time cannot be
        // parsed, such as "8h".
        assertFalse(isActiveAt(schedule("08:00", "12:00", 7L, false), at(7, 9)));
        assertFalse(isActiveAt(schedule("8h", "12:00", 7L, true), at(7, 9)));
    }

    /** A lock_device schedule around now, on every day, as the parent writes it. */
    public static Map<String, Object> scheduleNow(String type) {
        Calendar c = Calendar.getInstance();
        // The window starts an hour back and ends an hour ahead, formatted as HH:mm by %tR, so it
        // always contains now; near midnight it wraps past midnight, as the overnight case covers.
        c.add(Calendar.HOUR_OF_DAY, -1);
        String start = String.format("%tR", c);
        c.add(Calendar.HOUR_OF_DAY, 2);
        return Map.of("deviceId", dev.getId(), "type", type, "startTime", start, "endTime", String.format("%tR", c),
                "daysOfWeek", List.of(1, 2, 3, 4, 5, 6, 7), "enabled", true);
    }

    @Test
    public void eachLockByScheduleIsANewSession() {
        // A lock_apps schedule is loaded into LockEngine.schedules but does not lock the device.
        db.collection("schedules").document("apps").set(scheduleNow("lock_apps"));
        await(() -> LockEngine.schedules.size() == 1);
        assertFalse(locked());
        DocumentReference night = db.collection("schedules").document("night");
        night.set(scheduleNow("lock_device"));
        await(LockEngineTest::lockShown);
        // After syncing within this lock session, isUnlockRequestApproved reports true.
        LockEngine.syncUnlockRequestSession();
        assertTrue(LockEngine.isUnlockRequestApproved());
        night.update("enabled", false);
        await(() -> !locked());
        night.update("enabled", true);
        await(LockEngineTest::lockShown);
        // Locking again through the same schedule starts a new session, so the state from the
        // earlier session no longer counts.
        assertFalse(LockEngine.isUnlockRequestApproved());
    }
}
