/*
 * Starts the command service through ChildSupport after a boot. It accepts both BOOT_COMPLETED and
 * QUICKBOOT_POWERON; a null intent or any other action does nothing.
 */
package vn.quavator.quanlymaycon.child;

import support.ChildSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED") || Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.QUICKBOOT_POWERON")) {
            ChildSupport.startCommandService(context);
        }
    }
}
