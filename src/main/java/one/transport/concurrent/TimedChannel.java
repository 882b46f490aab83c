package one.transport.concurrent;

public interface TimedChannel<T> extends Channel2<T> {
    /**
     * Returns null when no item was ready on entry, even after waiting.
     */
    T poll(long timeout) throws InterruptedException;
}
