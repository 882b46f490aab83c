/*
 * Two clocks: wall time in milliseconds, and milliseconds since boot from SystemClock, which keeps
 * counting during deep sleep.
 */
package ru.ok.android.util2;

import android.os.SystemClock;

public interface Clock {
  long time();

  Clock SYSTEM_CLOCK = new Clock() {
    @Override
    public long time() {
      return System.currentTimeMillis();
    }
  };

  Clock ELAPSED_CLOCK = new Clock() {
    @Override
    public long time() {
      return SystemClock.elapsedRealtime();
    }
  };
}
