package one.transport.queue;

/**
 * Consumes drained items and is notified after each drain run that consumed at least one item.
 */
public interface Drainer<T> {

    void consume(T value);

    /**
     * Called once after a run's last consume, even if consume threw.
     */
    void onDrained();
}
