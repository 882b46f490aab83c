/*
 * Accepts items one at a time from producers.
 */
package one.transport.queue;

public interface Sink<T> {
    void offer(T value);
}
