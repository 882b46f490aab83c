/*
 * Records a signal time in SharedPreferences and reports the absolute gap from the supplied Clock.
 * It uses the same file naming and key as PersistentTimer, so timers with equal names share one
 * stored value.
 */
package ru.ok.android.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class SignalTimer {
  private final String prefsName;
  private final Clock clock;
  private final Context context;

  public SignalTimer(Context context, String name, Clock clock) {
    this.clock = clock;
    this.prefsName = "ok.commons.timer." + name;
    this.context = context;
  }

  public void markSignal() {
    setLastSignalTime(clock.time());
  }

  public void setLastSignalTime(long newTime) {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    preferences.edit().putLong("last_signal_time", newTime).apply();
  }

  public long getElapsed() {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    long lastSignalTime = preferences.getLong("last_signal_time", 0);
    // With ELAPSED_CLOCK, a mark stored before a reboot can exceed the current time; abs still
    // yields a positive gap.
    return Math.abs(clock.time() - lastSignalTime);
  }

  public boolean isElapsed(long timeout) {
    return getElapsed() >= timeout;
  }
}
