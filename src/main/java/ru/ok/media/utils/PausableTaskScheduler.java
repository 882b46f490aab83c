/*
 * Runs repeating tasks on a Handler's thread and lets them be paused and resumed. Public methods
 * other than release() only post work to the handler, so the task map, paused flag and generation
 * counter are touched on that thread alone. Each task runs, then reposts itself delayMs later; a
 * generation number captured when posting invalidates every pending callback once the paused state
 * changes, and resuming reposts each stored task with what remains of its delay.
 */
package ru.ok.media.utils;

import android.os.Handler;

import app.util.Stopwatch;

import java.util.IdentityHashMap;

public class PausableTaskScheduler {

    private final Handler handler;
    private final IdentityHashMap<Runnable, ScheduledTask> tasks = new IdentityHashMap<>();

    private boolean paused;
    private int generation;
    private volatile boolean released;

    public PausableTaskScheduler(Handler handler) {
        this.handler = handler;
    }

    public void setPaused(boolean paused) {
        handler.post(() -> applyPaused(paused));
    }

    private void applyPaused(boolean paused) {
        if (paused != this.paused) {
            // Bumping the generation makes every callback posted under the old state stop in
            // ScheduledTask.run, so pausing ends the chains and resuming does not duplicate them.
            generation++;
            if (!paused) {
                // The new generation is captured so the reposted chains live until the next pause
                // or resume.
                int currentGeneration = generation;
                handler.post(() -> runPending(currentGeneration));
            }
            this.paused = paused;
        }
    }

    private void runPending(int currentGeneration) {
        tasks.values().forEach(task -> {
            // E.g. delay 1000 with 300 ms on the tracker posts the task 700 ms later; a reading of
            // Integer.MAX_VALUE clamps to 0 and runs it at once.
            long timeLeft = Math.max(0, task.delayMs - task.tracker.elapsedOr(Integer.MAX_VALUE));
            handler.postDelayed(() -> runTaskAt(task, currentGeneration), timeLeft);
        });
    }

    private static void runTaskAt(ScheduledTask task, int currentGeneration) {
        task.run(currentGeneration);
    }

    public void postTask(Runnable runnable, int delayMs, boolean immediate) {
        handler.post(() -> addTask(runnable, delayMs, immediate));
    }

    /**
     * The map is keyed by identity, so posting the same runnable again replaces its task and the
     * old chain stops at its next run; immediate makes the first run happen at once instead of
     * after delayMs. While paused the task is only stored, and runPending starts it on resume.
     */
    private void addTask(Runnable runnable, int delayMs, boolean immediate) {
        ScheduledTask task = new ScheduledTask(runnable, delayMs);
        tasks.put(runnable, task);
        int currentGeneration = generation;
        if (!paused) handler.postDelayed(() -> runTaskAt(task, currentGeneration), immediate ? 0 : delayMs);
    }

    public void removeTask(Runnable runnable) {
        handler.post(() -> removeTaskNow(runnable));
    }

    private void removeTaskNow(Runnable runnable) {
        // Removing the entry is enough: callbacks already posted still fire, find a different or
        // no entry, and stop.
        tasks.remove(runnable);
    }

    public void release() {
        // Set directly rather than posted, so it takes effect at the next run check from any
        // thread; the map and handler queue are left untouched.
        released = true;
    }

    private class ScheduledTask {

        private final Runnable runnable;
        private final int delayMs;
        private final Stopwatch tracker = new Stopwatch();

        public ScheduledTask(Runnable runnable, int delayMs) {
            this.runnable = runnable;
            this.delayMs = delayMs;
        }

        /**
         * The next run is posted after the runnable returns, so delayMs counts from the end of one
         * run to the start of the next; tracker.start() lets a resume compute the remaining delay.
         */
        public void run(int currentGeneration) {
            if (!released && currentGeneration == generation) {
                if (tasks.get(runnable) == this) {
                    runnable.run();
                    tracker.start();
                    handler.postDelayed(() -> reschedule(currentGeneration), delayMs);
                }
            }
        }

        private void reschedule(int currentGeneration) {
            run(currentGeneration);
        }
    }
}
