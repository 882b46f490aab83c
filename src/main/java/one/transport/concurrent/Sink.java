package one.transport.concurrent;

public interface Sink<T> {
    /**
     * Returns at once; the item waits in the channel for take.
     */
    public void offer(T target);
}
