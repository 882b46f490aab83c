package one.transport.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import one.transport.concurrent.NamedThreadFactory;

/**
 * Runs a task on a given executor after a delay in milliseconds. One daemon timer thread only
 * waits; the task itself runs on the executor.
 */
public final class ScheduledRunner {

    private static final ScheduledExecutorService timer = createTimer();

    private ScheduledRunner() {
    }

    private static ScheduledExecutorService createTimer() {
        ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("ut2-timer"));
        t.setRemoveOnCancelPolicy(true);
        return t;
    }

    public static void scheduleOn(final Executor executor, final Runnable task, long delayMs) {
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                executor.execute(task);
            }
        }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }
}
