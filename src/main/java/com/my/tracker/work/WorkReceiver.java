/*
 * Runs a self-rescheduling alarm loop. schedule arms one exact wake-up alarm a period ahead, and
 * when it fires onReceive asks WorkService to resubscribe. A successful subscribe there calls
 * schedule again.
 */
package com.my.tracker.work;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.my.tracker.TrackerLogger;

public final class WorkReceiver extends BroadcastReceiver {

	/**
	 * Period in milliseconds, read from resources on first use and then cached. It is volatile and
	 * set under the double-checked lock below, so concurrent first calls resolve it once.
	 */
	private static volatile Integer periodMillis = null;

	public static void schedule(final Context context) {
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (manager == null) {
			TrackerLogger.debug("WorkReceiver: manager is null");
			return;
		}
		if (periodMillis == null) {
			synchronized (WorkReceiver.class) {
				if (periodMillis == null) {
					try {
						Resources resources = context.getResources();
						int periodId = resources.getIdentifier("my_tracker_work_period", "integer", context.getPackageName());
						// Clamps the resource value to at least five minutes, so a configured
						// 60000 becomes 300000. A missing resource or a read error leaves null,
						// and the next step then falls back to the five-minute default.
						if (periodId != 0) periodMillis = Math.max(resources.getInteger(periodId), 5 * 60 * 1000);
					} catch (Throwable ignored) {}
				}
				if (periodMillis == null) periodMillis = 5 * 60 * 1000;
			}
		}
		long ticks = System.currentTimeMillis() + periodMillis;
		// FLAG_CANCEL_CURRENT replaces any pending alarm intent, so only the newest wake-up stays
		// armed.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, WorkReceiver.class)
						.setAction("com.my.tracker.work.UNIT"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Picks the strongest alarm the API level offers: inexact set below 19, exact from 19, and
		// exact even in Doze idle from 23.
		if (Build.VERSION.SDK_INT < 19) {
			manager.set(AlarmManager.RTC_WAKEUP, ticks, pIntent);
		} else {
			if (Build.VERSION.SDK_INT < 23) {
				manager.setExact(AlarmManager.RTC_WAKEUP, ticks, pIntent);
			} else {
				manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ticks, pIntent);
			}
		}
		TrackerLogger.debug("WorkReceiver: next work will start at time: " + ticks);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !"com.my.tracker.work.UNIT".equals(intent.getAction())) {
			TrackerLogger.debug("WorkReceiver: intent is null or wrong action");
			return;
		}
		TrackerLogger.debug("WorkReceiver: work started");
		WorkService.scheduleSubscribe(context);
	}
}
