/*
 * Forwards tasks to another executor until closed, then drops them silently. Each execute holds
 * the read lock while it checks open and delegates. close takes the write lock, so once close
 * returns no further task reaches the delegate.
 */
package one.transport.concurrent;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ShutdownGuardExecutor implements Closeable, Executor {
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean open = true;
    private final Executor delegate;

    public ShutdownGuardExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable action) {
        Lock rl = lock.readLock();
        // tryLock does not wait, so a task submitted while close holds the write lock is dropped
        // rather than blocked.
        if (rl.tryLock()) {
            try {
                if (open)
                    delegate.execute(action);
            } finally {
                rl.unlock();
            }
        }
    }

    @Override
    public void close() {
        Lock wl = lock.writeLock();
        wl.lock();
        // The plain open field relies on the lock for visibility to later executes.
        open = false;
        wl.unlock();
    }
}
