/*
 * A linked queue that many producers may offer to concurrently, drained by one consumer. take
 * steps past the consumer's held node to the next one, returning and clearing its value, or
 * returns null when no next node is linked. offer swaps its node in as the shared tail, then links
 * the old tail to it.
 */
package one.transport.concurrent;

import java.util.concurrent.atomic.AtomicReference;

public final class UnboundedChannel<T> implements Channel2<T> {
    private ValueNode<T> tail;
    private final ChannelSink<T> sinkImpl;

    private UnboundedChannel() {
        tail = new ValueNode<>();
        sinkImpl = new ChannelSink<>(tail);
    }

    @Override
    public T take() {
        ValueNode<T> currItem = tail;
        ValueNode<T> next = currItem.get();

        // The held node is already consumed; only nodes after it carry values.
        if (next != null) {
            // free previous node to GC
            currItem.lazySet(null);
            tail = next;

            T val = next.value;
            // Clearing the value keeps the new held node from pinning the item.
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
        return new UnboundedChannel<>();
    }

    private static class ChannelSink<T> extends AtomicReference<ValueNode<T>> implements Sink<T> {
        private ChannelSink(ValueNode<T> value) {
            super(value);
        }

        @Override
        public void offer(T target) {
            ValueNode<T> newTail = new ValueNode<>();
            newTail.value = target;
            // Swapping the tail first gives each concurrent offer its own predecessor; until the
            // link below is set, this value and any offered after it are hidden from take.
            ValueNode<T> tail = this.getAndSet(newTail);
            // The value is written before this atomic set, so a take that sees the link also sees
            // the value.
            tail.set(newTail);
        }
    }
}
