/*
 * Reads positions from sensorSampler in timed windows on the handler's thread. Within a window, a
 * PausableTaskScheduler runs pollSamples, which reads positions for at most about 20 ms per run
 * and adapts minIntervalNs. Once sampleWatch.elapsed() exceeds 6000, the window closes,
 * sensorSampler.start() is called and a restart is posted after a growing delay. start, stop and
 * setPaused post their work to handler, while getLatestSample returns the last position once one
 * is judged valid and -1 before that.
 */
package ru.ok.media;

import android.os.Handler;

import app.util.time.backoff.BackoffTimer;
import app.util.time.watch.TimeMeter;

import ru.ok.media.utils.PausableTaskScheduler;
import ru.ok.player2.PlayerEvents;

public class SamplingScheduler {
    private static final String TAG = "ru.ok.media.c";

    private final Handler handler;
    private final PlayerEvents sensorSampler;
    private final PausableTaskScheduler sampleLock;
    private BackoffTimer samplingTimer;
    private volatile boolean running;
    private volatile long lastSampleNs;
    private final TimeMeter sampleWatch = new TimeMeter();
    private boolean hasValidSample;
    private TimeMeter sampleWatchRestart = new TimeMeter();
    private final Runnable pollRunnable = this::pollSamples;
    private long pollDelayMs = 60000;
    public long minIntervalNs = 5000000;
    public long maxThresholdNs = 5000000;
    public SamplingScheduler(Handler handler, PlayerEvents sensorSampler) {
        this.handler = handler;
        this.sensorSampler = sensorSampler;
        createSamplingTimer();
        sampleLock = new PausableTaskScheduler(handler);
    }

    private void createSamplingTimer() {
        samplingTimer = new BackoffTimer(0, 1000) {
            @Override
            protected long currentDelay() {
                return minIntervalNs;
            }
        };
    }

    /**
     * Start monitoring
     */
    public void start() {
        handler.post(this::startMonitoring);
    }

    private void startMonitoring() {
        if (!running) {
            running = true;
            sensorSampler.reset();
            sampleWatch.start();
            createSamplingTimer();
            sampleLock.postTask(pollRunnable, 10, true);
        }
    }

    private void pollSamples() {
        if (!running) return;
        samplingTimer.reset();
        final long t1 = System.currentTimeMillis();
        while (System.currentTimeMillis() - t1 < 20) {
            long t = sensorSampler.getPosition();
            // A non-positive position counts as 5,000,000, and the interval is 1.2 times the
            // position, capped by maxThresholdNs and 5,000,000: 3,000,000 gives 3,600,000, while 0
            // gives 6,000,000, capped to 5,000,000.
            if (t <= 0L) {
                t = 5000000L;
            }
            minIntervalNs = Math.min(5000000L, Math.min(t * 12L / 10L, maxThresholdNs));
            final int delay = (int) samplingTimer.nextDelay(30000L);
            if (delay == 0) {
                break;
            } else if (!sensorSampler.supportsTrack(delay)) {
                running = false;
                sampleLock.release();
                return;
            }
            lastSampleNs = sensorSampler.getPosition();
            if (lastSampleNs <= 0L) {
                continue;
            }
            // hasValidSample is set once sampleWatchRestart, started at the first positive reading
            // of a window, passes 1000; nothing here clears it again.
            sampleWatchRestart.startIfNotStarted();
            if (sampleWatchRestart.elapsedOr(0L) > 1000)
                hasValidSample = true;
        }
        if (sampleWatch.elapsed() > 6000) {
            sensorSampler.start();
            lastSampleNs = sensorSampler.getPosition();
            sampleLock.removeTask(pollRunnable);
            handler.postDelayed(this::restartSampling, pollDelayMs);
            // The restart delay doubles for each closed window (60,000, 120,000, 240,000 ms and so
            // on), is capped at 6,000,000 ms and is never reset.
            pollDelayMs = Math.min(pollDelayMs * 2, 6000000);
        }
    }

    public void setMaxThresholdNs(long maxThresholdNs) {
        this.maxThresholdNs = maxThresholdNs;
    }

    private void restartSampling() {
        if (!running) return;
        sensorSampler.reset();
        sampleWatchRestart = new TimeMeter();
        sampleWatch.start();
        sampleLock.postTask(pollRunnable, 10, true);
    }

    /**
     * Stop monitoring
     */
    public void stop() {
        // The scheduler is released at once on the caller's thread, while running is cleared later
        // on handler; a restartSampling already posted still runs but returns once running is
        // false.
        sampleLock.release();
        handler.post(this::stopMonitoring);
    }

    private void stopMonitoring() {
        sensorSampler.start();
        if (running) {
            lastSampleNs = sensorSampler.getPosition();
        }
        running = false;
    }

    public long getLatestSample() {
        return hasValidSample ? lastSampleNs : -1L;
    }

    public void setPaused(boolean paused) {
        handler.post(() -> applyPaused(paused));
    }

    /**
     * Ignored unless running; resuming opens a fresh window by resetting both watches and
     * sensorSampler before unpausing the scheduler.
     */
    private void applyPaused(boolean paused) {
        if (running) {
            if (paused) {
                sensorSampler.start();
            } else {
                sampleWatchRestart = new TimeMeter();
                sampleWatch.start();
                sensorSampler.reset();
            }
            sampleLock.setPaused(paused);
        }
    }

}
