package one.transport.c.m.c;

/**
 * Binary-heap-based scheduler for multiple timeout events.
 */
public final class TimerQueue extends BinaryHeap<TimerQueue.TimerTask> {

    /**
     * Scheduled task.
     */
    public static abstract class TimerTask extends HeapEntry implements Runnable { }

    /**
     * Runs all scheduled tasks that are due at or before the given time.
     */
    public void runDue(long time) {
        TimerTask task;
        // Each task is removed by poll before it runs, so run() may add it to the queue again.
        while ((task = poll(time)) != null) {
            task.run();
        }
    }
}
