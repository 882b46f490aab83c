/*
 * Creates the notification channel used for background work and returns its id for notification
 * builders. On versions before Android O, where channels don't exist, it returns an empty string
 * instead.
 */
package ok.android.api.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import ru.ok.live.R;

public final class BackgroundChannel {

    static String getChannelName(Context context) {
        return context.getString(R.string.bg_tasks);
    }

    static String createChannel(Context context) {
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            final String channelName = getChannelName(context);

            final String channel = getChannelId();
            // Low importance keeps the channel's notifications silent. The channel id is returned
            // even when no NotificationManager was found and nothing was registered.
            final NotificationChannel nc = new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW);
            if (nm != null) {
                nm.createNotificationChannel(nc);
            }

            channelId = channel;
        }

        return channelId;
    }

    static String getChannelId() {
        return "BG_SERVICE_CHANNEL_ID";
    }

}
