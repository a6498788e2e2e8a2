/*
 * Background task that reports a tampering event for one child device. It reads the device
 * document to find the parent and child name, appends an entry to the activityLog collection, then
 * starts a push relay thread that carries a "tamper_alert" with the event kind. It blocks on
 * Firestore reads through Tasks.await, which throws when called on the main thread, so run belongs
 * on a worker thread. An exception after the casts is logged and ends the task.
 */
package app.monitor;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Source;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import callbacks.SharedCallback;
import app.data.DataRepository;

/**
 * A Runnable selected by mode. Mode 0 reports tampering; no other mode is used.
 */
public final class TamperReportTask implements Runnable {
    public final int mode;
    public final Object dataRepository;
    public final Object myUid;
    public final Object action;
    public final Object detail;
    public final Object kind;

    public TamperReportTask(Object dataRepository, Object myUid, Object action, Object detail, Object kind, int mode) {
        this.mode = mode;
        this.dataRepository = dataRepository;
        this.myUid = myUid;
        this.action = action;
        this.detail = detail;
        this.kind = kind;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                // These casts sit outside the try, so a value of the wrong type escapes run
                // instead of being logged.
                DataRepository dataRepository = (DataRepository) this.dataRepository;
                String myUid = (String) this.myUid;
                String action = (String) this.action;
                String detail = (String) this.detail;
                String kind = (String) this.kind;
                try {
                    DocumentSnapshot snapshot;
                    try {
                        // The default read gets five seconds; a timeout or error falls back to the
                        // cache read, which waits with no limit.
                        snapshot = Tasks.await(dataRepository.deviceRef(myUid).get(Source.DEFAULT), 5L, TimeUnit.SECONDS);
                    } catch (Exception fetchError) {
                        // First fetch failed or timed out: fall back to the local cache
                        snapshot = Tasks.await(dataRepository.deviceRef(myUid).get(Source.CACHE));
                    }
                    String parentId = snapshot.getString("parentId");
                    // Without a linked parent, nothing is written or sent.
                    if (parentId == null) {
                        return;
                    }
                    String childName = snapshot.getString("childName");
                    // The name defaults to "Bé". childName replaces it only when it is non-null
                    // and not blank.
                    String actorName = "Bé";
                    if (childName != null) {
                        if (!(!StringsKt.isBlank(childName))) {
                            childName = null;
                        }
                        if (childName != null) {
                            actorName = childName;
                        }
                    }
                    // The entry is added asynchronously and createdAt is filled in by the server.
                    // The detail is prefixed with the actor name, so "An" and "app removed" give
                    // "An: app removed".
                    dataRepository.firestore.collection("activityLog").add(MapsKt.hashMapOf(new Pair[]{new Pair("deviceId", myUid), new Pair("parentId", parentId), new Pair("actor", "child"), new Pair("actorUid", myUid), new Pair("actorName", actorName), new Pair("actorRole", "child"), new Pair("action", action), new Pair("detail", actorName + ": " + detail), new Pair("createdAt", FieldValue.serverTimestamp())})).addOnFailureListener(new SharedCallback(7));
                    Map extras = MapsKt.mapOf(new Pair("kind", kind));
                    String target = dataRepository.getPushTarget();
                    // An empty push target skips the alert, although the log entry has already
                    // been queued.
                    if (target.length() == 0) {
                        return;
                    }
                    // The relay runs on its own thread, so this task does not wait for the push to
                    // finish.
                    new Thread(new NotifyRelayTask(dataRepository, "tamper_alert", target, null, null, extras)).start();
                    return;
                } catch (Exception e) {
                    Log.w("FirestoreRepo", "reportTamper failed: " + e.getMessage());
                    return;
                }
        }
    }
}
