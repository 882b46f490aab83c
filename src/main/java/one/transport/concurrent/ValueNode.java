/*
 * A queue node whose inherited atomic reference links to the next node and whose value carries the
 * item.
 */
package one.transport.concurrent;

import java.util.concurrent.atomic.AtomicReference;

final class ValueNode<T> extends AtomicReference<ValueNode<T>> {
    public T value;
}
