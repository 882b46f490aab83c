/*
 * put adds a value to the channel; take returns a Subscribable from which values put after the
 * call can be followed.
 */
package one.transport.core;

import one.transport.c.chain.Subscribable;

public interface ValueChannel<T> {
    Subscribable<T> take();

    void put(T value);
}
