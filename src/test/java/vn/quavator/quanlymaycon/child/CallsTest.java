/*
 * Drives the child app's call feature end to end under Robolectric. Each test writes device and
 * call documents to FirebaseFirestore as the parent would, then checks how CallManager's
 * process-wide state, the call documents, notifications, toasts and the lock and call screens
 * react. startService makes the network look online, grants the needed permissions and starts
 * CommandService, then waits until the service has listeners, so every test begins with it
 * listening. pair writes the device document and waits until LockEngine has seen it; ring and dial
 * create incoming and outgoing calls under families/p1/calls. waitFor advances the main looper and
 * real time together, because WebRTC answers on its own thread.
 */
package vn.quavator.quanlymaycon.child;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.monitor.CallState;
import app.monitor.LockEngine;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import vn.quavator.quanlymaycon.R;

/** Calls as the user meets them: the parent is played by writing to the Firestore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * One hour in milliseconds; subscription expiries are set 24 hours ahead, or 71 and 73 hours
     * behind.
     */
    private static final long HOUR = 3_600_000L;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * A singleton, so its state carries over between tests unless stop() ends the call.
     */
    private final CallManager cm = CallManager.INSTANCE;
    private Application app;
    private ServiceController<CommandService> service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // Grants the notification and microphone permissions and reports a microphone, so the call
        // flows run their granted path with no prompt in the way.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        // Robolectric's default network lacks the INTERNET capability, so one that has it is built
        // and attached to the active network.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), online);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(CommandService.class).create().startCommand(0, 1);
        // Waits until the service has registered at least one listener; documents written before
        // that point could go unseen.
        waitFor(() -> !service.get().listeners.isEmpty());
    }

    @After
    public void stop() {
        // Runs before the service is destroyed, so a call a test left open does not leak into the
        // next test through the shared CallManager.
        cm.endCall();
        service.destroy();
    }

    @Test
    public void incomingCallRingsAndIsDeclinedOrAnswered() {
        // Unlocked, calls allowed, subscription valid for another 24 hours.
        pair(false, true, System.currentTimeMillis() + 24 * HOUR);
        ring("in1");
        waitFor(() -> cm.getState() == CallState.INCOMING);
        // An incoming ring is expected to start CallActivity as well as post notification 1002.
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // On notification 1002, action 0 is labelled "Nghe" and answers the call; action 1
        // declines it.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002);
        assertEquals("Nghe", n.actions[0].title.toString());
        // No waitFor is needed after the decline, because send() idles the main looper, which lets
        // the status write and the return to IDLE finish.
        send(n.actions[1]);
        assertEquals("declined", call("in1").getString("status"));
        assertEquals(CallState.IDLE, cm.getState());

        // A fresh id, so the declined in1 document plays no part in the answer check.
        ring("in2");
        waitFor(() -> cm.getState() == CallState.INCOMING);
        send(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002).actions[0]);
        waitFor(() -> cm.getState() == CallState.IN_CALL);
        DocumentSnapshot doc = call("in2");
        assertEquals("accepted", doc.getString("status"));
        // "answer.sdp" is a dotted path into the answer map; a body starting with "v=0" shows that
        // a real SDP answer was written.
        assertTrue(doc.getString("answer.sdp").startsWith("v=0"));
    }

    @Test
    public void lockScreenCallsTheParent() throws InterruptedException {
        // Locked with calls not allowed: the lock screen's call button must only toast and never
        // start a call.
        pair(true, false, System.currentTimeMillis() + 24 * HOUR);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.getCallBtn().performClick();
        assertEquals(app.getString(R.string.toast_call_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(CallState.IDLE, cm.getState());

        // pair waits until LockEngine sees allowCallLocked turned on before the outgoing call
        // starts.
        pair(true, true, System.currentTimeMillis() + 24 * HOUR);
        lock.startOutgoingCall();
        // A second start while the first call's doc is being written (a permission granted twice)
        // is refused and leaves the first call ringing. The main looper stays still meanwhile.
        for (int i = 0; i < 500 && CallManager.callDocTimeoutRunnable == null; i++) Thread.sleep(10);
        // The loop above waits by Thread.sleep alone, at most 500 x 10 ms, until the first start
        // has set callDocTimeoutRunnable. waitFor would idle the main looper and let the first
        // call finish before this second start arrives.
        lock.startOutgoingCall();
        assertEquals(app.getString(R.string.call_not_ready), ShadowToast.getTextOfLatestToast());
        // The id appears once the first call's document has been written.
        waitFor(() -> cm.getCurrentCallId() != null);
        String id = cm.getCurrentCallId();
        assertEquals("ringing", call(id).getString("status"));
        assertEquals("child", call(id).getString("callerRole"));
        assertTrue(call(id).getString("offer.sdp").startsWith("v=0"));
        // Plays the parent answering: status and answer SDP arrive in one update.
        calls().document(id).update(Map.of("status", "accepted", "answer", Map.of("type", "answer", "sdp", "v=0 parent")));
        waitFor(() -> cm.getState() == CallState.IN_CALL);
        // A tap during a live call is refused with the busy toast instead of dialing again.
        lock.getCallBtn().performClick();
        assertEquals(app.getString(R.string.toast_call_busy), ShadowToast.getTextOfLatestToast());
        // Plays the parent hanging up.
        calls().document(id).update("status", "ended");
        waitFor(() -> cm.getState() == CallState.IDLE);

        String unanswered = dial(lock);
        // Thirty seconds of looper time with no answer: the ring timeout is expected to have fired
        // by then, marking the call missed and toasting "Không ai nghe máy".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("missed", call(unanswered).getString("status"));
        assertEquals(CallState.IDLE, cm.getState());
        assertEquals("Không ai nghe máy", ShadowToast.getTextOfLatestToast());

        // An answer just before the ring timeout still gets the call, though its SDP comes after.
        String late = dial(lock);
        // Acceptance arrives at 29 s, before the 30 s timeout. The answer SDP only comes at 31 s,
        // yet the call must still connect and stay accepted, not become missed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        calls().document(late).update("status", "accepted");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        calls().document(late).update("answer", Map.of("type", "answer", "sdp", "v=0 parent"));
        waitFor(() -> cm.getState() == CallState.IN_CALL);
        assertEquals("accepted", call(late).getString("status"));
    }

    @Test
    public void inCallMuteSpeakerTimerAndHangUp() {
        // Unlocked with calls allowed, so the incoming call rings normally.
        pair(false, true, System.currentTimeMillis() + 24 * HOUR);
        ring("in3");
        waitFor(() -> cm.getState() == CallState.INCOMING);
        // Builds CallActivity from the intent the ring started, so the screen is bound to call
        // in3.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Each redraw slides the buttons up into place.
        screen.rebuildUi(null);
        // Right after rebuildUi the buttons sit below their place (translation above 0); one
        // second of looper time ends the slide at exactly 0.
        assertTrue(screen.buttonContainer.getTranslationY() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, screen.buttonContainer.getTranslationY(), 0f);
        // A second tap while the call connects makes no second connection.
        find(screen.getWindow().getDecorView(), "Nghe").performClick();
        // The click above did not idle the looper, so this tap lands while the answer is still
        // connecting.
        tap(screen, "Nghe");
        waitFor(() -> cm.getState() == CallState.IN_CALL);
        // A second ring during a live call is expected to be answered with status "busy" and to
        // leave in3 connected.
        ring("busy1");
        waitFor(() -> "busy".equals(call("busy1").getString("status")));

        // Each toggle also relabels its button, so the new label is looked up to prove the screen
        // was redrawn.
        tap(screen, "Tắt mic");
        assertTrue(cm.getMuted());
        assertNotNull(find(screen.getWindow().getDecorView(), "Bật mic"));
        tap(screen, "Bật loa ngoài");
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertNotNull(find(screen.getWindow().getDecorView(), "Tắt loa ngoài"));
        // The timer leaving "00:00" shows at least a second has passed, which the durationSec
        // check below relies on.
        waitFor(() -> !"00:00".contentEquals(screen.timerText.getText()));
        // Counts the documents in in3's candidates subcollection; exactly one is expected at this
        // point.
        assertEquals(1, calls().document("in3").collection("candidates").get().getResult().getDocuments().size());
        // Hanging up is expected to write status ended, endReason hangup and a whole-second
        // durationSec.
        tap(screen, "Kết thúc");
        DocumentSnapshot doc = call("in3");
        assertEquals("ended", doc.getString("status"));
        assertEquals("hangup", doc.getString("endReason"));
        assertTrue(doc.getLong("durationSec") >= 1);
        // The screen is only expected to be finishing after two more seconds of looper time, not
        // at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentCancelsRingingCallOrDeclinesChildsCall() {
        pair(true, true, System.currentTimeMillis() + 24 * HOUR);
        ring("in5");
        waitFor(() -> cm.getState() == CallState.INCOMING);
        // Plays the parent cancelling a ringing call; the child must go IDLE and remove
        // notification 1002.
        calls().document("in5").update("status", "missed");
        waitFor(() -> cm.getState() == CallState.IDLE);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002));

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // An outgoing call from the lock screen that the parent declines ends with the "Bên kia đã
        // từ chối" toast.
        String id = dial(lock);
        calls().document(id).update("status", "declined");
        waitFor(() -> cm.getState() == CallState.IDLE);
        assertEquals("Bên kia đã từ chối", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSubscriptionRefusesBothDirectionsAfter72Hours() {
        // Expired 73 hours ago: an incoming call is declined by the child with endReason
        // subscription_expired, and the lock screen refuses to dial.
        pair(true, true, System.currentTimeMillis() - 73 * HOUR);
        ring("in4");
        waitFor(() -> "declined".equals(call("in4").getString("status")));
        assertEquals("subscription_expired", call("in4").getString("endReason"));
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.getCallBtn().performClick();
        assertEquals(app.getString(R.string.toast_call_blocked_by_subscription), ShadowToast.getTextOfLatestToast());
        assertEquals(CallState.IDLE, cm.getState());

        // Expired only 71 hours ago: dialing rings again. This places the cutoff between 71 and 73
        // hours past expiry.
        pair(true, true, System.currentTimeMillis() - 71 * HOUR);
        assertEquals("ringing", call(dial(lock)).getString("status"));
    }

    /**
     * Writes the whole device document for this service's uid, then waits until LockEngine
     * reflects the new expiry and call permission. Because set() replaces the document, each call
     * resets every field, including locked.
     */
    private void pair(boolean locked, boolean callsAllowed, long expiresAt) {
        Map<String, Object> doc = new HashMap<>(Map.of("status", "paired", "parentId", "p1", "childName", "An",
                "locked", locked, "allowCallLocked", callsAllowed, "subscriptionStatus", "active"));
        doc.put("subscriptionExpiresAt", expiresAt);
        db.collection("devices").document(service.get().uid).set(doc);
        // Compares the boxed expiry with equals, and also checks allowCallLocked, so an older
        // deviceDoc snapshot is not mistaken for the new one.
        waitFor(() -> LockEngine.deviceDoc != null && Long.valueOf(expiresAt).equals(LockEngine.deviceDoc.getSubscriptionExpiresAt())
                && LockEngine.deviceDoc.getAllowCallLocked() == callsAllowed);
    }

    /**
     * Creates a ringing call from the parent, addressed to this device through calleeDeviceId and
     * carrying an SDP offer.
     */
    private void ring(String id) {
        calls().document(id).set(Map.of("callerRole", "parent", "callerName", "Mẹ", "status", "ringing",
                "calleeDeviceId", service.get().uid, "offer", Map.of("type", "offer", "sdp", "v=0 parent offer")));
    }

    /** Taps the lock screen's call button and returns the id of the call doc it wrote. */
    private String dial(LockActivity lock) {
        lock.getCallBtn().performClick();
        waitFor(() -> cm.getCurrentCallId() != null);
        return cm.getCurrentCallId();
    }

    private CollectionReference calls() {
        // Calls live under the family of parentId p1, the same id that pair() writes.
        return db.collection("families").document("p1").collection("calls");
    }

    private DocumentSnapshot call(String id) {
        return calls().document(id).get().getResult();
    }

    private static void send(Notification.Action action) {
        try {
            // Fires the action's PendingIntent, rethrows its checked failure as a test failure,
            // then idles the main looper so the receiver's work is done before the next assertion.
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void tap(CallActivity screen, String label) {
        // Buttons are found by their visible text, so a label that fails to change makes the
        // lookup fail.
        View button = find(screen.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first TextView (Buttons included) whose text matches
        // exactly, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Polls with a bound, running the main looper along with real time: WebRTC answers on its own thread. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each with 10 ms of looper time and 10 ms of real sleep, about 5 s in
        // all. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
