package vn.quavator.quanlymaycon.child;

import compat.NotificationHelper;

import app.monitor.LockEngine;
import app.monitor.ServiceStartupTask;
import app.monitor.SnapshotListener;

import data.DataRepository;

import handlers.UserDocCallback;

import timers.TickRunnable;

import background.StateReceiver;

import util.AppUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import D2.e;

import H0.a_2;

import f2.d_2;

import g2.s_2;

import java.util.ArrayList;
import java.util.HashMap;

import kotlinx.coroutines.Dispatchers;

import q.q_2;

import q1.D_2;
import q1.g_2;
import q1.o_2;
import q1.p_2;
import q1.x_2;

import z2.E_2;

/**
 * Dịch vụ foreground của thiết bị con: giữ các listener Firestore
 * (appLocks, schedules, messages, unlockRequests) và ghi trạng thái online.
 */
public final class CommandService extends Service {
    public static final int DEFAULT_CODE = 0;

    public final e scope = E_2.b(a_2.B(E_2.c(), Dispatchers.getMain()));

    /**
     * Empty until set. startListeners uses it as the document id in every collection.
     */
    public String uid = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TickRunnable heartbeatTask = new TickRunnable(this, 2);

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26. The channel is created before
        // startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.init();
            String string = getString(R.string.notify_child_channel_desc);

            NotificationChannel channel = NotificationHelper.createChannel(string);

            NotificationManager nm = (NotificationManager) getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }

        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for apps
        // targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        q_2 builder = new q_2(this, "qlmc_child_service");
        builder.e = q_2.b(getString(R.string.service_notification_title));
        builder.f = q_2.b(getString(R.string.notify_child_channel_desc));
        builder.u.icon = android.R.drawable.ic_lock_lock;
        builder.g = pendingIntent;
        builder.c(2, true);
        Notification notification = builder.a();

        // startForeground rejects id 0. The notification stays up for as long as the service runs
        // in the foreground.
        startForeground(1001, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command launches ServiceStartupTask again in the main-dispatcher scope.
        E_2.o(this.scope, null, new ServiceStartupTask(this, null), 3);
        // 1 is START_STICKY: after the system kills the service, it recreates it with a null
        // intent.
        return 1;
    }

    /** Gỡ các listener cũ rồi đăng ký lại listener Firestore cho uid hiện tại. */
    public static void startListeners(CommandService service) {
        // Old registrations are removed first so repeated calls do not stack duplicate listeners
        // on the same documents.
        ArrayList listeners = service.listeners;
        for (x_2 listener : (ArrayList<x_2>) listeners) {
            listener.remove();
        }
        listeners.clear();
        DataRepository repository = LockEngine.repository;
        UserDocCallback callback = new UserDocCallback(service, 1);
        listeners.add(repository.userDoc(service.uid).a(new SnapshotListener(callback)));
        FirebaseFirestore firestore = (FirebaseFirestore) repository.firestore;
        listeners.add(firestore.a("appLocks").b(service.uid).a(new SnapshotListener(0)));
        listeners.add(firestore.a("schedules").b(service.uid).a(new SnapshotListener(7)));
        listeners.add(firestore.a("messages").b(service.uid).a(new SnapshotListener(5)));
        listeners.add(firestore.a("unlockRequests").b(service.uid).a(new SnapshotListener(3)));
    }

    /** Ghi trạng thái online; nếu không bắt buộc thì tối đa mỗi 30 phút một lần. */
    public final void writeOnlineStatus(boolean force) {
        SharedPreferences prefs = getSharedPreferences("qlmc_child", 0);
        long now = System.currentTimeMillis();
        // 1,800,000 ms is 30 minutes. The timestamp is saved before the write, so a failed write
        // is not retried until the window passes unless forced.
        if (force || now - prefs.getLong("lastOnlineWriteMs", 0L) >= 1800000L) {
            prefs.edit().putLong("lastOnlineWriteMs", now).apply();
            DataRepository repository = LockEngine.repository;
            String currentUid = repository.currentUid();
            // With no signed-in user nothing is written, but the throttle timestamp has already
            // been updated.
            if (currentUid.length() != 0) {
                d_2[] fields = new d_2[2];
                fields[0] = new d_2("online", Boolean.TRUE);
                o_2 serverTimestamp = p_2.b;
                fields[1] = new d_2("updatedAt", serverTimestamp);
                HashMap map = s_2.h0(fields);
                // updatedAt and lastSeenAt both receive the same server-timestamp value.
                map.put("lastSeenAt", serverTimestamp);
                repository.userDoc(currentUid).g(map, D_2.d);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The heartbeat is stopped first so it cannot post more work during teardown.
        this.mainHandler.removeCallbacks(this.heartbeatTask);
        ArrayList listeners = this.listeners;
        for (x_2 listener : (ArrayList<x_2>) listeners) {
            listener.remove();
        }
        listeners.clear();

        g_2 registration;
        if ((registration = this.registration) != null) {
            registration.remove();
        }
        this.registration = null;
        this.pendingUid = null;

        // unregisterReceiver throws for a receiver that is not registered. The flag and the catch
        // keep onDestroy from failing.
        if (this.receiverRegistered) {
            try {
                unregisterReceiver(this.stateReceiver);
            } catch (Throwable th) {
                AppUtils.logError(th);
            }
            this.receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final ArrayList listeners = new ArrayList();
    public g_2 registration;
    public String pendingUid;
    public boolean receiverRegistered;

    public final StateReceiver stateReceiver = new StateReceiver(this, 1);
}
