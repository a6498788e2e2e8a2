/*
 * Runs the child device's background work as a foreground service, keeping a notification up so
 * the system keeps it alive. Each start command launches a ServiceStartupTask on a main-thread
 * coroutine scope. startListeners swaps the tracked Firestore registrations for fresh ones keyed
 * by uid, and writeOnlineStatus merges an online flag and server timestamps into the device
 * document, at most once per 30 minutes unless forced. onDestroy undoes all of it: it stops the
 * heartbeat, removes every registration, unregisters the receivers and cancels the scope.
 */
package vn.quavator.quanlymaycon.child;

import kotlin.coroutines.EmptyCoroutineContext;

import app.monitor.LockEngine;
import app.monitor.ServiceStartupTask;
import app.monitor.SnapshotListener;

import app.data.DataRepository;

import app.sync.LambdaAdapter;

import timers.TickRunnable;

import app.receiver.AppReceiver;

import kotlin.ResultKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import kotlinx.coroutines.CoroutineScope;

import kotlinx.coroutines.CoroutineScopeKt;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.HashMap;

import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.CoroutineStart;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.FieldValue;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.BuildersKt;

/**
 * Dịch vụ foreground của thiết bị con: giữ các listener Firestore
 * (appLocks, schedules, messages, unlockRequests) và ghi trạng thái online.
 */
public final class CommandService extends Service {
    public static final int DEFAULT_CODE = 0;

    /**
     * A SupervisorJob keeps one failing coroutine from cancelling the others; the Main dispatcher
     * runs them on the UI thread, and onDestroy cancels the whole scope.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));

    /**
     * Empty until set. startListeners uses it as the device document id and as the deviceId filter
     * of every collection.
     */
    public String uid = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Heartbeat runnable; onDestroy removes it from mainHandler.
     */
    public final TickRunnable heartbeatTask = new TickRunnable(this, 2);

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.notify_child_channel_desc);

            // Low importance keeps the ongoing notification silent; the channel id must match the
            // one given to the builder below.
            NotificationChannel channel = new NotificationChannel("qlmc_child_service", channelName, NotificationManager.IMPORTANCE_LOW);

            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }

        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
        // intents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, "qlmc_child_service");
        builder.setContentTitle(getString(R.string.service_notification_title));
        builder.setContentText(getString(R.string.notify_child_channel_desc));
        builder.setSmallIcon(android.R.drawable.ic_lock_lock);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        Notification notification = builder.build();

        // Calling this in onCreate meets the deadline that startForegroundService imposes on
        // callers such as the messaging service.
        startForeground(1001, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command launches a new startup coroutine, including the restart after a
        // kill.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ServiceStartupTask(this, null));
        // After the system kills the service, it recreates it with a null intent.
        return START_STICKY;
    }

    /** Gỡ các listener cũ rồi đăng ký lại listener Firestore cho uid hiện tại. */
    public static void startListeners(CommandService service) {
        // Old registrations are removed first, so calling this again never leaves duplicate
        // listeners. The list then holds exactly five: the device document and four collections.
        ArrayList listeners = service.listeners;
        for (ListenerRegistration listener : (ArrayList<ListenerRegistration>) listeners) {
            listener.remove();
        }
        listeners.clear();
        DataRepository repository = LockEngine.repository;
        LambdaAdapter callback = new LambdaAdapter(service, 1);
        // The device-document listener reports through a LambdaAdapter tied to this service; the
        // four collection queries each get a SnapshotListener with their own code.
        listeners.add(repository.deviceRef(service.uid).addSnapshotListener(new SnapshotListener(callback)));
        FirebaseFirestore firestore = repository.firestore;
        listeners.add(firestore.collection("appLocks").whereEqualTo("deviceId", service.uid).addSnapshotListener(new SnapshotListener(0)));
        listeners.add(firestore.collection("schedules").whereEqualTo("deviceId", service.uid).addSnapshotListener(new SnapshotListener(7)));
        listeners.add(firestore.collection("messages").whereEqualTo("deviceId", service.uid).addSnapshotListener(new SnapshotListener(5)));
        listeners.add(firestore.collection("unlockRequests").whereEqualTo("deviceId", service.uid).addSnapshotListener(new SnapshotListener(3)));
    }

    /** Ghi trạng thái online; nếu không bắt buộc thì tối đa mỗi 30 phút một lần. */
    public final void writeOnlineStatus(boolean force) {
        SharedPreferences prefs = getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The last write time is kept in shared preferences, so the window survives restarts. The
        // stored default of 0 lets the first call write. Example: after a write at T, an unforced
        // call at T+10 min does nothing, and one at T+30 min writes again.
        if (force || now - prefs.getLong("lastOnlineWriteMs", 0L) >= 1800000L) {
            DataRepository repository = LockEngine.repository;
            // This uses the signed-in uid from the repository, not the service's uid field.
            String currentUid = repository.currentUid();
            // With no signed-in user nothing is written, and the window is left open for the next
            // call.
            if (currentUid.length() != 0) {
                // The time is stored when the write is issued, not when the server confirms it.
                prefs.edit().putLong("lastOnlineWriteMs", now).apply();
                Pair[] fields = new Pair[2];
                fields[0] = new Pair("online", Boolean.TRUE);
                FieldValue serverTimestamp = FieldValue.serverTimestamp();
                fields[1] = new Pair("updatedAt", serverTimestamp);
                HashMap map = MapsKt.hashMapOf(fields);
                map.put("lastSeenAt", serverTimestamp);
                // Merge keeps the document's other fields. updatedAt and lastSeenAt both use the
                // same server-timestamp sentinel, so both get the server's commit time.
                repository.deviceRef(currentUid).set(map, SetOptions.merge());
            }
        }
    }

    @Override
    public void onDestroy() {
        this.mainHandler.removeCallbacks(this.heartbeatTask);
        ArrayList listeners = this.listeners;
        for (ListenerRegistration listener : (ArrayList<ListenerRegistration>) listeners) {
            listener.remove();
        }
        listeners.clear();

        ListenerRegistration registration;
        if ((registration = this.registration) != null) {
            registration.remove();
        }
        this.registration = null;
        this.pendingUid = null;

        if (this.receiverRegistered) {
            try {
                unregisterReceiver(this.stateReceiver);
                unregisterReceiver(this.packageReceiver);
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            this.receiverRegistered = false;
        }
        // Start work still running stops here, so it never registers anything on a destroyed service.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients can start the service but cannot bind to it.
        return null;
    }

    /**
     * Owned by the service and filled only by startListeners; startListeners and onDestroy both
     * remove each entry before clearing the list.
     */
    public final ArrayList listeners = new ArrayList();
    public ListenerRegistration registration;
    public String pendingUid;
    /**
     * Tells onDestroy whether the two receivers below need unregistering.
     */
    public boolean receiverRegistered;

    public final PackageChangeReceiver packageReceiver = new PackageChangeReceiver();
    public final AppReceiver stateReceiver = new AppReceiver(this, 1);
}
