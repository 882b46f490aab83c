/*
 * Registers the low-importance notification channel for background tasks on Android 8.0 and later,
 * and returns its id.
 */
package ok.android.api.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import ru.ok.live.R;

public final class NotificationChannelHelper {

    static String createNotificationChannel(@NonNull Context context) {
        String channelId = "";
        // Channels exist only from API 26. On older releases nothing is registered and the initial
        // channelId is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getChannelName(context);
            channelId = getChannelId();
            // Id and name come from the helpers below, so repeated calls register the same channel
            // id. IMPORTANCE_LOW shows notifications without sound.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    @NonNull
    static String getChannelName(@NonNull Context context) {
        return context.getString(R.string.bg_tasks);
    }

    @NonNull
    static String getChannelId() {
        return "BG_SERVICE_CHANNEL_ID";
    }
}
