/*
 * Schedules the wake-up alarm that later fires PromoAlarmReceiver for a promo push, at push.start
 * minus the TrueTimeManager offset; for example, start 50000 and offset 2000 give an alarm at
 * 48000.
 */
package ru.ok.streamer.ui.movies.promo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ok.android.truetime.TrueTimeManager;
import ru.ok.streamer.ui.movies.promo.model.PromoPush;

public class PromoAlarmScheduler {
    public static void schedule(Context context, PromoPush push) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        alarmIntent.setClass(context, PromoAlarmReceiver.class);
        alarmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alarmIntent.putExtra("extra_push", push);
        long offset = TrueTimeManager.getInstance().getOffset();
        // Intents compare without their extras, so request code 1000 and this intent always name
        // the same alarm: the cancel and FLAG_CANCEL_CURRENT leave only the newest push scheduled.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 1000, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(broadcast);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, push.start - offset, broadcast);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, push.start - offset, broadcast);
        }
    }
}
