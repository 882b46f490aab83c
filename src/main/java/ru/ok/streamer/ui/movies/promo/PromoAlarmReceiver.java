/*
 * Turns a promo alarm broadcast into a system notification. The PromoPush arrives as the
 * extra_push parcelable, as PromoAlarmScheduler stores it, and its localized text becomes the body
 * while the title is always the app name. Tapping the notification opens MainActivity above its
 * declared parent stack.
 */
package ru.ok.streamer.ui.movies.promo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.movies.promo.model.PromoPush;

public class PromoAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // build notification
        Intent resultIntent = new Intent(context, MainActivity.class);
        // The back stack is built from MainActivity's manifest parents, so Back from the opened
        // screen goes through those parents.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PromoPush push = intent.getParcelableExtra("extra_push");
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default");
        // Falls back to the app name when the push is missing or has no text.
        String text = context.getString(R.string.app_name);
        if (push != null && push.text != null) {
            text = push.text.localize();
        }

        Notification notification = mBuilder
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.orange))
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification posted to a channel that does not exist is not
        // shown, so the default channel is created here before notify, and only when absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("default") == null) {
            manager.createNotificationChannel(new NotificationChannel("default", context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id of 0 makes a new promo notification replace an earlier one that is still
        // shown.
        manager.notify(0, notification);
    }
}
