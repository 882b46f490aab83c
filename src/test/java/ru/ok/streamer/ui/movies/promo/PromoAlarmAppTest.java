/*
 * Schedules a promo push through PromoAlarmScheduler, fires the alarm as the system would, and
 * checks the notification it posts.
 */
package ru.ok.streamer.ui.movies.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.movies.promo.model.PromoPush;

/** A scheduled promo push reaches PromoAlarmReceiver when its alarm goes off, and shows a notification. */
@RunWith(AppTestRunner.class)
public class PromoAlarmAppTest {

    @Test
    public void alarmReachesTheReceiver() throws Exception {
        Context app = AppProcess.start();
        // Set one minute ahead, so the asserted trigger time is a distinct moment in the future.
        long start = System.currentTimeMillis() + 60_000;
        PromoAlarmScheduler.schedule(app, new PromoPush(start, null));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(start, alarm.getTriggerAtMs());
        // Sending the alarm's pending intent delivers it as the system would at trigger time.
        // Idling the main looper then lets the receiver run and post its notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification shows that the single alarm produced a single post.
        assertEquals(1, shadowOf(nm).size());
        // posted on the app's notification channel, which exists (Android 8+ drops a notification without one)
        assertEquals("default", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertNotNull(nm.getNotificationChannel("default"));
    }
}
