package ru.ok.media.utils;

import android.os.Handler;

import java.util.IdentityHashMap;

import app.util.Stopwatch;

/**
 * Repeats each posted Runnable every delayMs on the handler thread. setPaused(true) pauses
 * repeats and setPaused(false) resumes them. All state except cancelled is touched only inside
 * handler posts.
 */
public class ThrottledPoster {
    private final Handler handler;
    /**
     * Keyed by identity. Posting the same Runnable again replaces its task, and the old chain
     * stops at its next run.
     */
    private final IdentityHashMap<Runnable, ScheduledTask> pending = new IdentityHashMap<>();
    private boolean paused;
    private int generation;
    private volatile boolean cancelled;

    public ThrottledPoster(Handler handler) {
        this.handler = handler;
    }

    public void setPaused(boolean paused) {
        handler.post(() -> {
            if (paused == this.paused) {
                // already in this state
                return;
            }

            // Bumping generation makes every callback already queued stale, because
            // runAndReschedule drops mismatched generations.
            int tmpGeneration = ++generation;

            if (!paused) {
                // reschedule all pending tasks for the new generation
                rescheduleAll(tmpGeneration);
            }

            this.paused = paused;
        });
    }

    private void rescheduleAll(int tmpGeneration) {
        handler.post(() -> {
            for (final ScheduledTask task: pending.values()) {
                // Waits only what remains of the interval, never less than 0. Example: delay 1000
                // with 300 elapsed waits 700.
                final long delay = Math.max(0, task.delayMs - task.stopwatch.elapsedOr(Integer.MAX_VALUE));

                handler.postDelayed(() -> task.runAndReschedule(tmpGeneration), delay);
            }
        });
    }

    public void cancel(Runnable runnable) {
        handler.post(() -> {
            pending.remove(runnable);
        });
    }

    /**
     * With immediately set, the first run has no delay. While paused is true, the task is only
     * stored until resume.
     */
    public void post(Runnable runnable, int delayMs, boolean immediately) {
        handler.post(() -> {
            final ScheduledTask task = new ScheduledTask(runnable, delayMs);
            pending.put(runnable, task);

            if (!paused) {
                final int tmpGeneration = generation;
                handler.postDelayed(() -> task.runAndReschedule(tmpGeneration), immediately ? 0 : delayMs);
            }
        });
    }

    /**
     * One-way switch. Queued callbacks become no-ops, but pending is not cleared.
     */
    public void shutdown() {
        cancelled = true;
    }

    private class ScheduledTask {
        private final Stopwatch stopwatch;
        private final Runnable action;
        private final int delayMs;

        public ScheduledTask(Runnable action, int delayMs) {
            this.stopwatch = new Stopwatch();
            this.action = action;
            this.delayMs = delayMs;
        }

        public void runAndReschedule(int generation) {
            if (cancelled) return;
            if (generation != ThrottledPoster.this.generation) return;

            // Ends this chain after cancel() or after a newer post() for the same Runnable.
            final ScheduledTask current = pending.get(action);
            if (current != this) {
                return;
            }

            action.run();
            stopwatch.start();
            handler.postDelayed(() -> runAndReschedule(generation), delayMs);
        }
    }
}
