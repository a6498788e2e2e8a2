/*
 * Runs on every service start and is built to be repeated. Listeners start only when the uid
 * changes or none exist. The receivers are registered once, guarded by receiverRegistered. The
 * heartbeat is removed before it is posted, so only one chain runs. An empty uid ends the work
 * early. The app scan and the token save run on the IO dispatcher, and only on a first start.
 */
package app.monitor

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.quavator.quanlymaycon.child.CallManager
import vn.quavator.quanlymaycon.child.CommandService
import vn.quavator.quanlymaycon.child.InstalledApp

/**
 * The service's start work, launched on the main thread by every onStartCommand: it wires the
 * engine and the call manager, signs in, starts the Firestore listeners for the signed-in device,
 * the online status and its heartbeat, the network receiver, the installed-app list and the push
 * token. The lock is applied by the listeners once the device document arrives.
 */
class ServiceStartupTask(
    private val service: CommandService,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ctx = service.applicationContext
        LockEngine.appContext = ctx
        // The handler is wrapped only when the current one is not already a CrashReporter, so
        // repeated starts do not nest reporters; the previous handler is passed to the new one.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashReporter) {
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), ctx))
        }
        CallManager.INSTANCE.init(ctx)
        val repository = LockEngine.repository
        // Sign-in and the device document are loaded while nothing listens yet; later starts (a push,
        // a restart) find the listeners running.
        if (service.listeners.isEmpty()) repository.loadLockState()
        val uid = repository.currentUid()
        // Without a signed-in device there is nothing to listen to; the next start tries again.
        if (uid.isEmpty()) return
        // Listeners are kept across starts of the same device.
        val firstStart = uid != service.uid || service.listeners.isEmpty()
        if (firstStart) {
            service.uid = uid
            CommandService.startListeners(service)
        }
        service.writeOnlineStatus(true)
        // Removing the task first keeps a restart from adding a second heartbeat chain, and post
        // makes the first tick run at once instead of a minute later.
        service.mainHandler.removeCallbacks(service.heartbeatTask)
        service.mainHandler.post(service.heartbeatTask)
        if (!service.receiverRegistered) {
            @Suppress("DEPRECATION")
            service.registerReceiver(
                service.stateReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                Context.RECEIVER_NOT_EXPORTED,
            )
            // Installs and removals are implicit broadcasts, which reach only receivers registered at run time.
            val packageFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            }
            service.registerReceiver(service.packageReceiver, packageFilter, Context.RECEIVER_NOT_EXPORTED)
            service.receiverRegistered = true
        }
        // From here on the package receiver keeps the app list current and onNewToken the token.
        if (!firstStart) return
        // The package scan runs on the IO dispatcher, and its result is assigned to
        // LockEngine.installedApps back on the calling thread.
        @Suppress("UNCHECKED_CAST")
        LockEngine.installedApps = withContext(Dispatchers.IO) {
            InstalledAppScanner.loadInstalledApps(ctx) as List<InstalledApp>
        }
        // Tasks.await blocks until the token arrives, which is why this runs on the IO dispatcher;
        // runCatching drops any failure of the fetch or the save, so the start itself never fails
        // here.
        withContext(Dispatchers.IO) {
            runCatching { repository.saveToken(Tasks.await(FirebaseMessaging.getInstance().token)) }
        }
    }
}
