/*
 * Reports whether this app is the device owner or an active device admin, and applies the two
 * device-owner policies it uses: the install-apps user restriction and the lock-task package list.
 * Both writing methods check ownership first, because DevicePolicyManager throws a
 * SecurityException for these calls from a non-owner.
 */
package app.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import vn.quavator.quanlymaycon.child.MyDeviceAdminReceiver

/**
 * Device-policy state of this app: device owner or device admin, and what a device owner may
 * enforce.
 */
object DeviceOwner {
    private fun dpm(ctx: Context) = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Every policy call goes through this admin receiver, and isDeviceAdmin checks this same
     * component.
     */
    private fun admin(ctx: Context) = ComponentName(ctx, MyDeviceAdminReceiver::class.java)

    @JvmStatic
    fun isDeviceOwner(ctx: Context): Boolean = dpm(ctx).isDeviceOwnerApp(ctx.packageName)

    @JvmStatic
    fun isDeviceAdmin(ctx: Context): Boolean = dpm(ctx).isAdminActive(admin(ctx))

    /** Blocks (on) or allows (off) installing apps; only a device owner can, anyone else is a no-op. */
    @JvmStatic
    fun applyUserRestriction(ctx: Context, on: Boolean) {
        if (!isDeviceOwner(ctx)) return
        if (on) {
            dpm(ctx).addUserRestriction(admin(ctx), UserManager.DISALLOW_INSTALL_APPS)
        } else {
            dpm(ctx).clearUserRestriction(admin(ctx), UserManager.DISALLOW_INSTALL_APPS)
        }
    }

    /**
     * Run after admin enable and device-owner provisioning: a device owner allows this app's lock
     * task, so the lock screen can pin itself.
     */
    @JvmStatic
    fun applyPolicy(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        // setLockTaskPackages replaces the whole list, so afterwards this package is the only one
        // allowed in lock task mode.
        dpm(ctx).setLockTaskPackages(admin(ctx), arrayOf(ctx.packageName))
    }
}
