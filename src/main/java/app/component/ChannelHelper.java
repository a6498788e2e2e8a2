/*
 * Registers the high-importance channel that the incoming-call notification is posted to, with no
 * sound of its own.
 */
package app.component;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import vn.quavator.quanlymaycon.R;

/** Notification channel of the incoming-call notification. */
public final class ChannelHelper {
    private ChannelHelper() {
    }

    /** Creates the "incoming_calls" channel on API 26+; creating it again changes nothing. */
    public static void ensure(Context ctx) {
        // NotificationChannel exists only from API 26, and older releases post notifications
        // without a channel.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel("incoming_calls",
                ctx.getString(R.string.call_title_incoming), NotificationManager.IMPORTANCE_HIGH);
        // CallManager plays the ringtone itself.
        channel.setSound(null, null);
        // The channel is named with the localized incoming-call title, so its display name follows
        // the device language when it is created.
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
