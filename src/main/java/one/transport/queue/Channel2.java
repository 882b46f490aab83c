/*
 * A sink that also hands out writer sinks and drains items asynchronously.
 */
package one.transport.queue;

import java.util.concurrent.Executor;

public interface Channel2<T> extends Sink<T> {

    Sink<T> getWriter();

    void drainAsync(Drainer<T> drainer, Executor executor, long interval);
}
