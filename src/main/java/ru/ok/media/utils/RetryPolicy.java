/*
 * Decides when to rerun a failed action, spacing attempts by a delay that grows by
 * backoffMultiplier, and gives up after maxAttempts or maxTotalTimeMs counted from the first call.
 * The first scheduleRetry after construction or reset() opens the window; each call then runs the
 * action at once if enough time has passed since the previous call, or schedules the rest of the
 * wait on the given executor. A false result means retries are exhausted or the executor refused
 * the task.
 */
package ru.ok.media.utils;

import android.util.Log;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RetryPolicy {
    private static final String TAG = "ru.ok.media.utils.n";

    private final int initialDelayMs;
    private final int startOffsetMs;
    private final float backoffMultiplier;
    private final int maxAttempts;
    private final int maxTotalTimeMs;

    private String logTag;
    private int currentDelay;
    private long lastAttemptTime;
    private long firstAttemptTime;
    private int attemptCount;
    private ScheduledFuture<?> pendingFuture;
    private boolean cancelled;

    public RetryPolicy(int initialDelayMs,
                       int maxAttempts,
                       int maxTotalTimeMs) {
        // Constant delay: multiplier 1 and a start offset equal to the delay, so the first call
        // runs the action at once.
        this(initialDelayMs, initialDelayMs, 1f, maxAttempts, maxTotalTimeMs);
    }

    public RetryPolicy(int initialDelayMs,
                       int startOffsetMs,
                       float backoffMultiplier,
                       int maxAttempts,
                       int maxTotalTimeMs) {
        this.initialDelayMs = initialDelayMs;
        this.startOffsetMs = startOffsetMs;
        this.backoffMultiplier = backoffMultiplier;
        this.maxAttempts = maxAttempts;
        this.maxTotalTimeMs = maxTotalTimeMs;
    }

    public void setLogTag(String tag) {
        this.logTag = tag;
    }

    public boolean scheduleRetry(ScheduledExecutorService executor, Runnable action) {
        if (cancelled) return true;
        // At most one scheduled retry at a time; a request while one waits returns true without
        // touching any counters.
        if (pendingFuture != null && !pendingFuture.isDone()) {
            if (logTag != null) Log.w(TAG, logTag + " retry is already scheduled, will not reschedule");
            return true;
        }

        long now = System.currentTimeMillis();

        if (firstAttemptTime <= 0) {
            firstAttemptTime = now;
            // Backdating lastAttemptTime by startOffsetMs shortens the first wait to
            // initialDelayMs - startOffsetMs; 1000 and 200 give 800 ms, and an offset of at least
            // the delay runs at once.
            lastAttemptTime = now - startOffsetMs;
            attemptCount = 0;
            currentDelay = initialDelayMs;
        } else if (now - firstAttemptTime > maxTotalTimeMs || attemptCount >= maxAttempts) {
            if (logTag != null) {
                Log.w(TAG, logTag + " retry failed: retryTime=" + (now - firstAttemptTime) +
                        "; attempts=" + attemptCount);
            }
            return false;
        }

        long timeSinceLast = now - lastAttemptTime;
        // Time already spent since the previous call is subtracted; currentDelay 2000 with 500 ms
        // elapsed gives a 1500 ms wait.
        long delay = currentDelay - timeSinceLast;

        lastAttemptTime = now;
        // The multiplier is applied in fixed point with four decimals and long math: 2000 with 1.5
        // gives 2000*15000/10000 = 3000.
        currentDelay = (int) (currentDelay * (long) (backoffMultiplier * 10000) / 10000);
        attemptCount++;

        if (delay <= 0) {
            if (logTag != null) {
                Log.i(TAG, logTag + " retrying immediately; time since last retry: " +
                        timeSinceLast);
            }
            // Runs on the caller's thread, leaving pendingFuture unchanged.
            action.run();
        } else {
            if (logTag != null) Log.i(TAG, logTag + " retrying after " + delay + "ms");
            try {
                pendingFuture = executor.schedule(action, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                Log.w(TAG, "Execution rejected", e);
                return false;
            }
        }

        return true;
    }

    public void reset() {
        // Zeroing firstAttemptTime makes the next scheduleRetry open a new window with the initial
        // delay; a still-pending future is kept and keeps blocking new schedules until it
        // completes.
        firstAttemptTime = 0;
        attemptCount = 0;
        cancelled = false;
    }
}
