/*
 * Lets callers register a listener that is run through a chosen executor once a result is
 * available.
 */
package one.transport.concurrent;

import java.util.concurrent.Executor;

public interface Listenable<T> {
    void addListener(Listener<T> listener, Executor executor);
}
