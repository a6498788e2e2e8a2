package app.monitor;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import callbacks.SharedCallback;
import data.DataRepository;

/**
 * One Runnable serves two jobs selected by classId. Id 0 reports tampering; any other id waits on
 * a task and hands its result to the owner.
 */
public final class TamperReportTask implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;
    public final Object f$3;
    public final Object f$4;

    public TamperReportTask(Object first, Object second, Object third, Object fourth, Object fifth, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
        this.f$3 = fourth;
        this.f$4 = fifth;
    }

    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                DataRepository dataRepository = (DataRepository) this.f$0;
                String myUid = (String) this.f$1;
                String action = (String) this.f$2;
                String detail = (String) this.f$3;
                String kind = (String) this.f$4;
                try {
                    q1.i_2 snapshot;
                    try {
                        // Both fetches block the calling thread, so run() must not execute on the
                        // main thread.
                        snapshot = (q1.i_2) Tasks.await(dataRepository.getDeviceDoc(myUid).e(1), 5L, TimeUnit.SECONDS);
                    } catch (Exception fetchError) {
                        // First fetch failed or timed out: retry without a time limit
                        snapshot = (q1.i_2) Tasks.await(dataRepository.getDeviceDoc(myUid).e(3));
                    }
                    String parentId = snapshot.c("parentId");
                    // Without a parentId the report is dropped entirely: no log entry is written
                    // and no push is sent.
                    if (parentId == null) {
                        return;
                    }
                    String childName = snapshot.c("childName");
                    // The name defaults to "Bé". childName replaces it only when it is non-null
                    // and the y2.n_2.l0 check is false.
                    String actorName = "Bé";
                    if (childName != null) {
                        if (!(!y2.n_2.l0(childName))) {
                            childName = null;
                        }
                        if (childName != null) {
                            actorName = childName;
                        }
                    }
                    ((FirebaseFirestore) dataRepository.firestore).a("activityLog").c(g2.s_2.h0(new f2.d_2[]{new f2.d_2("deviceId", myUid), new f2.d_2("parentId", parentId), new f2.d_2("actor", "child"), new f2.d_2("actorUid", myUid), new f2.d_2("actorName", actorName), new f2.d_2("actorRole", "child"), new f2.d_2("action", action), new f2.d_2("detail", actorName + ": " + detail), new f2.d_2("createdAt", q1.p_2.b)})).addOnFailureListener(new SharedCallback(7));
                    Map extras = g2.s_2.j0(new f2.d_2("kind", kind));
                    String target = dataRepository.getPushTarget();
                    // When the push target is empty, the log entry is still written but no push is
                    // sent.
                    if (target.length() == 0) {
                        return;
                    }
                    // The relay runs on its own thread so this task returns without waiting for
                    // it.
                    new Thread(new NotifyRelayTask(dataRepository, "tamper_alert", target, null, null, extras)).start();
                    return;
                } catch (Exception e) {
                    Log.w("FirestoreRepo", "reportTamper failed: " + e.getMessage());
                    return;
                }
            default:
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.f$1;
                Context context = (Context) this.f$2;
                s1.y_2 request = (s1.y_2) this.f$3;
                y1.o_2 listener = (y1.o_2) this.f$4;
                s1.o_2 owner = (s1.o_2) this.f$0;
                try {
                    // Blocks until the task completes. An interruption or a failed task is
                    // rethrown unchecked.
                    Object awaited = Tasks.await(taskCompletionSource.getTask());
                    owner.a(context, (r1.e) awaited, request, (y1.h) listener);
                    return;
                } catch (InterruptedException | ExecutionException e3) {
                    throw new RuntimeException(e3);
                }
        }
    }
}
