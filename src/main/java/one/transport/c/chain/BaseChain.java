/*
 * Stores a chain element's value and successor once through set, then pops every handler queued on
 * the inherited lock-free stack and calls it with this element as both source and link.
 */
package one.transport.c.chain;

import one.transport.concurrent.LinkedNode;
import one.transport.concurrent.LockFreeStack;

abstract class BaseChain<T> extends LockFreeStack<Handler2<T>> implements Link<T>, Settable<T> {

    private T value;
    private Subscribable<T> next;


    @Override
    public final void set(T input, Subscribable<T> nextChain) {
        // Both fields are assigned before the pop so each handler sees the new value and successor
        // through getValue and getNext.
        value = input;
        next = nextChain;
        for (LinkedNode<Handler2<T>> node = pop(); node != null; node = node.getNext()) {
            Handler2<T> handler = node.getValue();
            handler.accept(this, this);
        }
    }

    @Override
    public final T getValue() {
        return value;
    }

    @Override
    public final Subscribable<T> getNext() {
        return next;
    }
}
