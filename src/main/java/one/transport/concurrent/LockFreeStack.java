/*
 * A compare-and-set stack that can be closed once. A fresh stack holds null, and push prepends
 * until popAll swaps in the EMPTY marker; after that, push refuses and returns null. popAll hands
 * back the whole chain newest first, or EMPTY if it was already closed.
 */
package one.transport.concurrent;

import java.util.concurrent.atomic.AtomicReference;

public class LockFreeStack<T> extends AtomicReference<LinkedNode<T>> {

    public final LinkedNode<T> push(T value) {
        LinkedNode<T> result;
        LinkedNode<T> current;
        for (; ; ) {
            current = get();

            // A closed stack accepts nothing; callers treat null as the signal to act directly.
            if (current == LinkedNode.EMPTY)
                return null;

            result = new LinkedNode<>(value, current);

            if (compareAndSet(current, result))
                break;
        }

        return result;
    }

    public final LinkedNode<T> pop() {
        LinkedNode<T> node = popAll();
        // Also closes the stack; returns null when it was already closed, and also on a fresh
        // empty stack.
        return node == LinkedNode.EMPTY ? null : node;
    }

    @SuppressWarnings("unchecked")
    public final LinkedNode<T> popAll() {
        return getAndSet(LinkedNode.EMPTY);
    }
}
