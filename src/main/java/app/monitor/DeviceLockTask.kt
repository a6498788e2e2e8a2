/*
 * Holds the two entry points of the hard lock. forceLock switches the screen off at once through
 * DevicePolicyManager.lockNow. clearLock runs ClearLockAction's body directly on the calling
 * thread.
 */
package app.monitor

import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * The hard lock: the screen is turned off through the device admin when the lock starts, and the
 * server is told when it ends.
 */
object DeviceLockTask {
    /** Needs an active device admin with the force-lock policy; a failure is only logged. */
    fun forceLock(ctx: Context) {
        // Without an active admin that holds force-lock, lockNow throws a SecurityException;
        // runCatching keeps that from reaching the caller.
        runCatching {
            (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).lockNow()
        }.onFailure { android.util.Log.w("Engine", "forceLock failed: ${it.javaClass.simpleName}") }
    }

    /** Reports the lock status "unlocked" (ClearLockAction's step); errors are ignored. */
    fun clearLock() {
        // The body is invoked with a null continuation, so it runs on the caller's thread instead
        // of inside a coroutine.
        ClearLockAction(null).invokeSuspend(Unit)
    }
}
