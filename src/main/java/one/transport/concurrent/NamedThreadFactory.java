/*
 * Creates daemon threads named by a prefix and a running count, so they do not keep the JVM alive.
 */
package one.transport.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCount = new AtomicInteger();
    private final String namePrefix;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at zero and is incremented first, so prefix io gives io-1, io-2 and
        // so on.
        Thread result = new Thread(r, namePrefix + "-" + threadCount.incrementAndGet());
        result.setDaemon(true);
        return result;
    }
}
