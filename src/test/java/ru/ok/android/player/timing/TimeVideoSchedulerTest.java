/*
 * Runs a TimeVideoScheduler with a 100 ms interval on Robolectric's main looper. Each test has the
 * listener call stop or release from inside its own callback, and checks that no later tick
 * arrives. The looper is advanced by a full second, which leaves room for about ten ticks, yet
 * only 100 and 200 are expected.
 */
package ru.ok.android.player.timing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player's position ticks: they come every interval until the scheduler is stopped or released. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeVideoSchedulerTest {

    @Test
    public void aListenerThatStopsAtTheEndGetsNoMoreTicks() {
        TimeVideoScheduler scheduler = new TimeVideoScheduler(100);
        List<Long> times = new ArrayList<>();
        scheduler.addListener(time -> {
            times.add(time);
            // Stopping at 200 means the remaining 800 ms of idle time must deliver nothing.
            if (time == 200) {
                scheduler.stop();
            }
        });
        scheduler.start();
        // idleFor runs every main-looper message that falls due within the next second of fake
        // clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(100L, 200L), times);
    }

    @Test
    public void aListenerThatReleasesAtTheEndGetsNoMoreTicks() {
        TimeVideoScheduler scheduler = new TimeVideoScheduler(100);
        List<Long> times = new ArrayList<>();
        scheduler.addListener(time -> {
            times.add(time);
            // Same cut-off as the stop test, but through release, which must also end ticking from
            // within a callback.
            if (time == 200) {
                scheduler.release();
            }
        });
        scheduler.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(100L, 200L), times);
    }
}
