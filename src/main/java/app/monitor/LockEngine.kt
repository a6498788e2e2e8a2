/*
 * Holds the child device's latest synced state in one object and turns it into a lock decision
 * that drives the screen, the server document and device policy. The public fields hold the device
 * document, schedules, locks, calls, messages and requests that the checks read. refreshState asks
 * shouldBeLocked, records the result and lock session in the "qlmc_child" preferences through
 * persistLockState, writes expired timed locks or unlocks back to the device document, and shows
 * or dismisses LockActivity. appContext must be set first; every method that uses it returns early
 * until then. lastLocked keeps the previous decision so server writes, forced locks and call
 * ending fire only on a change.
 */
package app.monitor

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import app.component.isActiveAt
import app.data.DataRepository
import app.device.DeviceOwner
import com.google.firebase.firestore.FieldValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import vn.quavator.quanlymaycon.child.AppLockDoc
import vn.quavator.quanlymaycon.child.CallActivity
import vn.quavator.quanlymaycon.child.CallDoc
import vn.quavator.quanlymaycon.child.CallManager
import vn.quavator.quanlymaycon.child.DeviceDoc
import vn.quavator.quanlymaycon.child.InstalledApp
import vn.quavator.quanlymaycon.child.LockActivity
import vn.quavator.quanlymaycon.child.MessageActivity
import vn.quavator.quanlymaycon.child.MessageDoc
import vn.quavator.quanlymaycon.child.MyDeviceAdminReceiver
import vn.quavator.quanlymaycon.child.ScheduleDoc
import vn.quavator.quanlymaycon.child.UnlockRequestDoc

object LockEngine {
    @JvmField
    var deviceDoc: DeviceDoc? = null
    @JvmField
    var appLocks: List<Pair<String, AppLockDoc>> = emptyList()
    @JvmField
    var schedules: List<ScheduleDoc> = emptyList()
    @JvmField
    var calls: List<CallDoc> = emptyList()
    @JvmField
    var messages: List<MessageDoc> = emptyList()
    @JvmField
    var unlockRequests: List<UnlockRequestDoc> = emptyList()
    @JvmField
    var installedApps: List<InstalledApp> = emptyList()
    @JvmField
    val repository = DataRepository()
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set true just before MessageActivity is started and reset to false if starting it throws.
     */
    @Volatile var messageOpen = false
    @JvmStatic
    lateinit var appContext: Context
    /**
     * Null until the first refreshState, so "lastLocked != true" also holds on that first run and
     * a locked device gets a forced lock right away.
     */
    var lastLocked: Boolean? = null
    /**
     * runCleanupActions copies this set before iterating, so an action may add or remove entries
     * while running.
     */
    @JvmField
    val cleanupActions = mutableSetOf<Function0<*>>()

    // True once a timed unlock has run out.
    @JvmStatic
    fun isUnlockedAt(now: Long): Boolean {
        val doc = deviceDoc ?: return false
        if (doc.locked) return false
        // A value of 0 or less means no timer; with unlockedUntilMs 1000, now 1001 gives true and
        // now 1000 gives false.
        return doc.unlockedUntilMs > 0 && now > doc.unlockedUntilMs
    }

    // True once a timed lock has run out.
    @JvmStatic
    fun isLockedAt(now: Long): Boolean {
        val doc = deviceDoc ?: return false
        if (!doc.locked) return false
        // Same rule as isUnlockedAt, applied to lockedUntilMs while the document says locked.
        return doc.lockedUntilMs > 0 && now > doc.lockedUntilMs
    }

    /**
     * Needs status "active" and a non-null expiry; stays true until 259200000 ms after
     * subscriptionExpiresAt, so an expiry at 0 keeps it true while now is below 259200000.
     */
    @JvmStatic
    fun isSubscriptionActive(): Boolean {
        val now = System.currentTimeMillis()
        val doc = deviceDoc ?: return false
        if (doc.subscriptionStatus != "active") return false
        val expiresAt = doc.subscriptionExpiresAt ?: return false
        return now < expiresAt + 259200000L
    }

    @JvmStatic
    fun shouldBeLocked(engine: LockEngine): Boolean {
        val now = System.currentTimeMillis()
        val doc = deviceDoc ?: return false
        // An unpaired device, or one without a parent, is never locked.
        if (doc.status != "paired" || doc.parentId.isNullOrBlank()) return false
        // A document lock holds until its lockedUntilMs has passed; a lock with no timer holds
        // indefinitely.
        if (doc.locked) return !isLockedAt(now)
        // Otherwise the device locks for an active lock_device schedule, an expired timed unlock,
        // or a temporary lock stored in preferences that has not yet passed.
        return findActiveLockSchedule(now) != null ||
            isUnlockedAt(now) ||
            appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).getLong("tempLockUntilMs", 0) > now
    }

    /**
     * Marks the current lock session as the one in which an unlock request was sent; does nothing
     * before a lock session exists.
     */
    @JvmStatic
    fun syncUnlockRequestSession() {
        if (!::appContext.isInitialized) return
        val prefs = appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
        val lockSessionId = prefs.getString("lockSessionId", null) ?: return
        // isUnlockRequestApproved compares this value with lockSessionId, so a later session makes
        // the old approval stop matching without deleting it.
        prefs.edit().putString("unlockRequestSessionId", lockSessionId).apply()
    }

    @JvmStatic
    fun runCleanupActions() {
        cleanupActions.toList().forEach {
            // Each action's failure is caught, so one throwing action does not stop the rest.
            runCatching { it() }
        }
    }

    @JvmStatic
    fun findActiveLockSchedule(now: Long): ScheduleDoc? = schedules.firstOrNull {
        it.type == "lock_device" && it.isActiveAt(now)
    }

    @JvmStatic
    fun showCallUi(callId: String, peerName: String) {
        if (!::appContext.isInitialized) return
        val ctx = appContext
        try {
            // commit writes synchronously, so this diagnostic step is stored before the call
            // screen launches.
            ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastCallStep", "show_call_ui")
                .putLong("lastCallStepMs", System.currentTimeMillis()).commit()
        } catch (e: Exception) {
            // diagnostics only
        }
        Log.i("CallDiag", "show_call_ui")
        runCatching { CallActivity.launch(appContext, callId, peerName) }
    }

    @JvmStatic
    fun showMessage(doc: MessageDoc) {
        if (!::appContext.isInitialized) return
        val ctx = appContext
        messageOpen = true
        val intent = Intent(ctx, MessageActivity::class.java).apply {
            // The context is the application context, not an activity, so starting an activity
            // needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("messageId", doc.id)
            putExtra("content", doc.content)
            putExtra("attachmentType", doc.attachmentType)
            putExtra("attachmentUrl", doc.attachmentUrl)
            putExtra("attachmentName", doc.attachmentName)
            // A missing size is sent as -1.
            putExtra("attachmentSize", doc.attachmentSize ?: -1L)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            messageOpen = false
            Log.w("Engine", "showMessage failed: ${e.javaClass.simpleName}")
        }
    }

    @JvmStatic
    fun persistLockState(lockedNow: Boolean) {
        if (!::appContext.isInitialized) return
        val prefs = appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
        // Read before it is overwritten, so it reflects the previous refresh, not this one.
        val wasLocked = prefs.getBoolean("lastLocked", false)
        prefs.edit().putBoolean("lastLocked", lockedNow).apply()
        if (!lockedNow) return
        val doc = deviceDoc
        val lockSessionId = doc?.lockSessionId
        // A session this device made itself ("child-") lasts one lock; a new lock makes a new one.
        if (!lockSessionId.isNullOrBlank() && (wasLocked || !lockSessionId.startsWith("child-"))) {
            // Adopts the server's session only when it differs and restarts the per-lock message
            // count at 0.
            if (lockSessionId != prefs.getString("lockSessionId", null)) {
                prefs.edit().putString("lockSessionId", lockSessionId).apply()
                prefs.edit().putInt("messagesSentInLock", 0).apply()
            }
            return
        }
        // Reached with no usable server session, or with a "child-" one on a fresh lock; for
        // example locked with no prior lock and "child-x" on the server gives a new "child-" id.
        if (!wasLocked) {
            val newSession = "child-${UUID.randomUUID()}"
            prefs.edit().putString("lockSessionId", newSession).apply()
            prefs.edit().putInt("messagesSentInLock", 0).apply()
            val deviceId = repository.deviceId
            if (deviceId.isNotEmpty()) {
                // The server write is fire-and-forget; on failure the local preferences still hold
                // the new session.
                repository.deviceRef(deviceId)
                    .update(mapOf("lockSessionId" to newSession, "messagesSentInLock" to 0L))
                    .addOnFailureListener { }
            }
        }
    }

    @JvmStatic
    fun isUnlockRequestApproved(): Boolean {
        if (!::appContext.isInitialized) return false
        val prefs = appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
        val lockSessionId = prefs.getString("lockSessionId", null) ?: return false
        // True only when an unlock request was recorded for the same lock session that is current
        // now.
        return prefs.getString("unlockRequestSessionId", null) == lockSessionId
    }

    @JvmStatic
    fun refreshState() {
        if (!::appContext.isInitialized) return
        val ctx = appContext
        // The returned decision drives every step below, and persistLockState must run first so
        // the lock session exists before LockActivity reads it.
        val lockedNow = shouldBeLocked(this)
        persistLockState(lockedNow)
        // When an expired timed unlock relocks the device, writes locked=true (clearing
        // unlockedUntilMs, so a later plain unlock holds) to the server once
        // per transition.
        if (lockedNow && deviceDoc?.locked != true && isUnlockedAt(System.currentTimeMillis()) && lastLocked != true) {
            val deviceId = repository.deviceId
            if (deviceId.isNotEmpty()) {
                repository.deviceRef(deviceId).update(mapOf("locked" to true, "unlockedUntilMs" to FieldValue.delete())).addOnFailureListener { }
            }
        }
        // Mirror case: an expired timed lock is written back as unlocked, with lockedUntilMs
        // removed, once per transition.
        if (!lockedNow && deviceDoc?.locked == true && isLockedAt(System.currentTimeMillis()) && lastLocked != false) {
            val deviceId = repository.deviceId
            if (deviceId.isNotEmpty()) {
                repository.deviceRef(deviceId)
                    .update(mapOf("locked" to false, "lockedUntilMs" to FieldValue.delete()))
                    .addOnFailureListener { }
            }
        }
        if (lockedNow) {
            // Launched on every locked refresh; the device-admin forced lock only fires on the
            // transition into locked and only when the admin receiver is active.
            LockActivity.launch(ctx)
            if (lastLocked != true && ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)
                    .let { dpm ->
                        (dpm as DevicePolicyManager)
                            .isAdminActive(ComponentName(ctx, MyDeviceAdminReceiver::class.java))
                    }) {
                scope.launch { DeviceLockTask.forceLock(ctx) }
            }
        } else {
            // Dismisses the lock screen and drops the reference so a later lock starts a fresh
            // instance.
            LockActivity.instance?.get()?.finish()
            LockActivity.instance = null
            // Only on the locked-to-unlocked transition: an ongoing call is ended and the
            // device-level lock is cleared.
            if (lastLocked == true) {
                if (CallManager.INSTANCE.isBusy()) {
                    try {
                        appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "call_end_unlock")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit()
                    } catch (e: Exception) {
                        // diagnostics only
                    }
                    Log.i("CallDiag", "call_end_unlock")
                    Log.i("Engine", "may vua mo khoa trong luc goi — tu ket thuc cuoc goi")
                    runCatching { CallManager.INSTANCE.endCall() }
                }
                scope.launch { DeviceLockTask.clearLock() }
            }
        }
        lastLocked = lockedNow
        if (::appContext.isInitialized) {
            // The policy combines the blockInstalls flag with whether this app is device owner or
            // device admin.
            val policy = BlockPolicy.decide(
                deviceDoc?.blockInstalls == true,
                DeviceOwner.isDeviceOwner(ctx),
                DeviceOwner.isDeviceAdmin(ctx),
            )
            // The install restriction is only lifted while DeviceOwner.isDeviceOwner reports true.
            if (policy.mode == BlockMode.DEVICE_OWNER) {
                DeviceOwner.applyUserRestriction(ctx, true)
            } else if (DeviceOwner.isDeviceOwner(ctx)) {
                DeviceOwner.applyUserRestriction(ctx, false)
            }
        }
    }
}
