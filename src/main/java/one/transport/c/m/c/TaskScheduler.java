/*
 * Queues tasks in a linked list between the tasks head and the sentinel tail, each due a fixed
 * delay after its latest schedule call. Because every deadline uses the same delay, appending
 * keeps the list sorted by deadline, so runDue can stop at the first task that is not yet due.
 */
package one.transport.c.m.c;

import one.transport.collect.LinkedNode;

/**
 * Runs tasks a fixed delay after they were scheduled, in scheduling order.
 */
public abstract class TaskScheduler {
    private final LinkedNode tasks = new LinkedNode();
    private final LinkedNode sentinel = new LinkedNode();
    private final long delay;

    public static abstract class ScheduledTask extends LinkedNode implements Runnable {
        private long deadline;
    }

    public TaskScheduler(long delay) {
        LinkedNode.link(tasks, sentinel);
        this.delay = delay;
    }

    public void schedule(ScheduledTask task) {
        task.deadline = currentTime() + delay;
        // a task that is already last keeps its place
        if (task.getNext() != sentinel) {
            sentinel.insertBefore(task);
        }
    }

    public boolean isEmpty() {
        return tasks.getNext() == sentinel;
    }

    public void runDue() {
        // Time is read once, so every task in this pass is compared against the same instant.
        long now = currentTime();
        while (true) {
            LinkedNode next = tasks.getNext();
            if (next == sentinel) {
                return;
            }
            ScheduledTask task = (ScheduledTask) next;
            if (task.deadline - now > 0) {
                break;
            }
            task.unlink();
            task.run();
        }
    }

    protected abstract long currentTime();
}
