/*
 * A linked queue fed by any number of producers and drained by one consumer, with optional timed
 * waiting. Each node's link is null, the next node, or SENTINEL, which the consumer sets on its
 * current node to say it may sleep. A poll on an empty queue takes a fresh sequence number, sets
 * SENTINEL and returns null; a later poll that still sees SENTINEL waits on the SequenceWaiter.
 * offer claims the tail atomically and links its node. It publishes a wake-up only when the link
 * it replaced was SENTINEL.
 */
package one.transport.concurrent;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleConsumerQueue<T> implements TimedChannel<T> {
    private static final Object SENTINEL = new Object();
    private QueueNode<T> head;
    /**
     * Sequence number taken when the consumer last set SENTINEL, which it waits to see published.
     */
    private int lastSeq;
    private final SingleConsumerQueue<T>.QueueSink sinkImpl;
    private final SequenceWaiter waiter = new SequenceWaiter();

    private SingleConsumerQueue() {
        head = new QueueNode<>();
        sinkImpl = new QueueSink(head);
    }

    @Override
    public T take() {
        QueueNode<T> cur = head;
        Object next = cur.get();

        // take never waits; SENTINEL counts as empty.
        if (next != null && next != SENTINEL) {
            cur.lazySet(null);
            head = (QueueNode<T>) next;
            Object result = head.value;
            head.value = null;

            return (T) result;
        } else {
            return null;
        }
    }

    @Override
    public T poll(long timeout) throws InterruptedException {
        QueueNode<T> cur = head;
        Object next = cur.get();

        if (next != null) {
            if (next != SENTINEL) {
                cur.lazySet(null);
                head = (QueueNode<T>) next;
                Object result = head.value;
                head.value = null;

                return (T) result;
            } else if (timeout > 0) {
                // Even after waking this returns null; the caller polls again to get the item.
                waiter.awaitVersion(lastSeq, timeout);
            }
        } else {
            // Taking the number before setting SENTINEL means the publish this mark triggers
            // copies a counter at least this high, so the wait ends.
            lastSeq = waiter.nextVersion();
            // The compare-and-set fails if a producer linked a node meanwhile; the next poll then
            // finds it.
            cur.compareAndSet(null, SENTINEL);
        }

        return null;
    }

    @Override
    public Sink<T> sink() {
        return sinkImpl;
    }

    public static <T> TimedChannel<T> create() {
        return new SingleConsumerQueue<>();
    }

    private static class QueueNode<T> extends AtomicReference<Object> {
        T value;
    }

    private class QueueSink extends AtomicReference<QueueNode<T>> implements Sink<T> {
        private QueueSink(QueueNode<T> queueNode) {
            super(queueNode);
        }

        @Override
        public void offer(T value) {
            QueueNode<T> node = new QueueNode<>();
            node.value = value;
            // getAndSet gives each producer a distinct predecessor, so exactly one offer links any
            // node; until the next step, the item is not visible to the consumer.
            QueueNode<T> tail = getAndSet(node);
            // The old link is non-null only if the consumer had set SENTINEL, so wake-ups go out
            // only when it may be sleeping.
            boolean publish = tail.getAndSet(node) != null;

            if (publish) {
                // signal data was pushed
                waiter.publish();
            }
        }
    }
}
