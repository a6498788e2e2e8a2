/*
 * Handles Device Admin callbacks. When admin is enabled, or when Device Owner provisioning
 * completes, DeviceOwner.applyPolicy runs with the given context. When admin is disabled, the
 * event is logged and, for a signed-in user, reported in the background.
 */
package vn.quavator.quanlymaycon.child;

import app.data.DataRepository;

import app.device.DeviceOwner;

import background.AdminReportTask;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Nhận callback khi trạng thái Device Admin / Device Owner thay đổi.
 */
public final class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i("QLMC-Admin", "Device Admin enabled");
        DeviceOwner.applyPolicy(context);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {

        Log.w("QLMC-Admin", "Device Admin disabled \u2014 kh\u00f3a c\u1ee9ng kh\u00f4ng c\u00f2n t\u00e1c d\u1ee5ng");
        try {
            // A new repository is built here rather than the shared LockEngine one.
            DataRepository repo = new DataRepository();
            String uid = repo.currentUid();
            // An empty uid means nobody is signed in, so nothing is reported. The report runs on
            // its own thread to keep network work off the receiver's main thread.
            if (uid.length() != 0) {
                // Báo cáo lên server trên luồng nền
                new Thread(new AdminReportTask(repo, uid)).start();
            }
        } catch (Exception e) {
            // Any failure while setting up the report is only logged, so the disable callback
            // still returns normally.
            Log.w("QLMC-Admin", "reportAdminDisabled failed: " + e.getMessage());
        }
    }

    @Override public void onProfileProvisioningComplete(Context context, Intent intent) {


        Log.i("QLMC-Admin", "Device Owner provisioning complete");
        DeviceOwner.applyPolicy(context);
    }
}
