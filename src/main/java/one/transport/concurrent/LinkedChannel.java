/*
 * A linked queue with one consumer and one producer at a time. Both ends start on a shared empty
 * node. offer links a new node after the producer's tail. take steps the consumer past the node it
 * holds to the next one, whose value it returns and clears, or returns null when nothing is linked
 * yet.
 */
package one.transport.concurrent;

public final class LinkedChannel<T> implements Channel2<T> {
    private ValueNode<T> tail;
    private final LinkedSink<T> sinkImpl;

    private LinkedChannel() {
        ValueNode<T> node = new ValueNode<>();
        tail = node;
        sinkImpl = new LinkedSink<>(node);
    }

    @Override
    public T take() {
        ValueNode<T> currItem = tail;
        // The held node is already consumed; values live only in nodes after it.
        ValueNode<T> next = currItem.get();

        if (next != null) {
            // free previous node to GC
            currItem.lazySet(null);
            tail = next;

            T val = next.value;
            // Clearing the value stops the new held node from keeping the item reachable.
            next.value = null;
            return val;
        } else {
            return null;
        }
    }

    @Override
    public Sink<T> sink() {
        return sinkImpl;
    }

    public static <T> Channel2<T> create() {
        return new LinkedChannel<>();
    }

    private static class LinkedSink<T> implements Sink<T> {
        private ValueNode<T> tail;

        private LinkedSink(ValueNode<T> value) {
            this.tail = value;
        }

        @Override
        public void offer(T target) {
            ValueNode<T> newTail = new ValueNode<>();
            newTail.value = target;

            // The value is stored before the atomic set publishes the link, so a take that sees
            // the link also sees the value.
            tail.set(newTail);
            // tail is a plain field updated without atomics, so offers must not run concurrently.
            tail = newTail;
        }
    }
}
