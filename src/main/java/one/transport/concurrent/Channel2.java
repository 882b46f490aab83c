/*
 * Pairs a take call for the consumer with a Sink through which producers offer values.
 */
package one.transport.concurrent;

public interface Channel2<T> {
    public T take();

    public Sink<T> sink();
}
