/*
 * Counts active users of the app through increment and decrement on a lazily created singleton.
 * When the count goes from 0 to 1 it logs app_start and records the start time. When the count
 * returns to 0 it logs app_exit with the session length in seconds, measured from that start time.
 */
package ru.ok.streamer.appsession;

import android.os.SystemClock;

import ru.ok.android.onelog.OneLog;

public final class AppSessionTracker {

	private static volatile AppSessionTracker instance;

	/**
	 * Double-checked locking: the volatile field makes the fully built instance visible to other
	 * threads, and the lock stops two threads from creating separate instances.
	 */
	public static AppSessionTracker getInstance() {
		if (instance == null) {
			synchronized (AppSessionTracker.class) {
				if (instance == null) {
					instance = new AppSessionTracker();
				}
			}
		}
		return instance;
	}

	private int counter = 0;
	private long startTime;

	public void increment() {
		counter++;
		onCounterChanged(counter, counter - 1);
	}

	public void decrement() {
		counter--;
		onCounterChanged(counter, counter + 1);
	}

	// The first counted user starts the session, the last one leaving ends it.
	private void onCounterChanged(int newCounter, int oldCounter) {
		if (newCounter == 1 && oldCounter == 0) {
			sendAppStart();
		}
		if (newCounter == 0) {
			sendAppExit();
		}
	}

	private void sendAppStart() {
		OneLog.log(ru.ok.streamer.stats.OneLog.startEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "app_start").setCustom("param", "unknown").build());
		startTime = SystemClock.elapsedRealtime();
	}

	private void sendAppExit() {
		// elapsedRealtime is in milliseconds and the division truncates, so a session of 90500 ms
		// is logged as "90".
		long sessionTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
		ru.ok.streamer.stats.OneLog.logEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "app_exit", "param", String.valueOf(sessionTime));
	}
}
