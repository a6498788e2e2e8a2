/*
 * Handles Firebase Cloud Messaging: a new token is handed to the repository, and any incoming
 * message, whatever its content, starts CommandService with a START action.
 */
package vn.quavator.quanlymaycon.child;

import com.google.firebase.messaging.RemoteMessage;

import app.monitor.LockEngine;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Nhận token mới và tin nhắn FCM; mỗi tin nhắn sẽ khởi động [CommandService].
 */
public final class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Saved through the shared LockEngine repository each time the token changes.
        LockEngine.repository.saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Intent svcIntent = new Intent(this, CommandService.class);
        svcIntent.setAction("vn.quavator.quanlymaycon.child.START");
        // From API 26 a background start must go through startForegroundService, and
        // CommandService calls startForeground in its onCreate to meet that requirement.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(svcIntent);
        } else {
            startService(svcIntent);
        }
    }
}
