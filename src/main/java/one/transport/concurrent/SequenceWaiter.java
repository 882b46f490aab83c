/*
 * Lets one thread wait for a sequence number to be published. The inherited atomic counter hands
 * out numbers. publish copies the counter into the volatile version and wakes all waiters.
 * awaitVersion sleeps only while the requested number is ahead of the published one.
 */
package one.transport.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

class SequenceWaiter extends AtomicInteger {
    private volatile int version;

    public int nextVersion() {
        return incrementAndGet();
    }

    public void awaitVersion(int version, long duration) throws InterruptedException {
        // Comparing by difference survives int wraparound: waiting for Integer.MIN_VALUE while
        // MAX_VALUE is published gives a difference of 1, so it still waits.
        if (version - this.version > 0) {
            synchronized (this) {
                // Rechecking under the lock means a publish that lands after the first check must
                // wait for this thread to be waiting before its notifyAll runs.
                if (version - this.version > 0)
                    wait(duration);
            }
        }
    }

    public void publish() {
        // read CAS value with volatile semantics
        this.version = get();
        // then publish
        synchronized (this) {
            notifyAll();
        }
    }
}
