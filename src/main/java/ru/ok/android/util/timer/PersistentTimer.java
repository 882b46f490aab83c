/*
 * Measures time since a marked moment, keeping the mark in a private SharedPreferences file named
 * ok.commons.timer.<name> so it survives restarts; mark stores the clock's current time and
 * getElapsed compares against it.
 */
package ru.ok.android.util.timer;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentTimer {
  private final String prefsName;
  private final TimeSource clock;
  private final Context context;

  public PersistentTimer(Context context, String name, TimeSource clock) {
    this.context = context;
    this.clock = clock;
    this.prefsName = "ok.commons.timer." + name;
  }

  public void mark() {
    setLastSignalTime(clock.currentTime());
  }

  public void setLastSignalTime(long newTime) {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    preferences.edit().putLong("last_signal_time", newTime).apply();
  }

  public long getElapsed() {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // Without a mark the stored time reads as 0, so elapsed equals the clock's raw value.
    long lastSignalTime = preferences.getLong("last_signal_time", 0);
    // Abs keeps the result positive when the clock is behind the mark: mark 5000, now 4000 gives
    // 1000.
    return Math.abs(clock.currentTime() - lastSignalTime);
  }

  public boolean isElapsed(long timeout) {
    return getElapsed() >= timeout;
  }

  public interface TimeSource {
    long currentTime();

    class SystemTimeSource implements TimeSource {

      @Override
      public long currentTime() {
        return System.currentTimeMillis();
      }

    }
  }
}
