package one.transport.queue;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import one.transport.core.ScheduledRunner;

/**
 * A non-blocking buffer striped across several cells, similar to LongAdder.
 * <p>Beware thread safety rules for the consumer:
 * <ul>
 * <li>Changes made by a producer thread prior to inserting an item happen-before changes made by a consumer thread processing the item
 * <li>Changes made by a consumer thread happen-before changes made by next consumer thread processing any item
 * </ul>
 */
@SuppressWarnings("unchecked")
public class StripedBuffer<T> implements Channel2<T> {
    private final AtomicInteger counter = new AtomicInteger();
    private final LocalBuffer localBuffer = new LocalBuffer();
    private final AtomicBoolean draining = new AtomicBoolean();
    private volatile DrainTask drainTask = null;

    private final int stripeCount;
    private final int mask;
    private final Object[] stripes;

    private StripedBuffer(int desiredStripeCount) {
        // Rounds up to a power of two above the request: 1 gives 2, 4 gives 8 and 6 gives 8. This
        // lets mask select a stripe.
        this.stripeCount = Integer.highestOneBit(desiredStripeCount) << 1;
        this.mask = stripeCount - 1;
        Object[] stripes = new Object[stripeCount];
        for (int i = 0; i < stripeCount; i++) {
            stripes[i] = new Cell<>();
        }
        this.stripes = stripes;
    }

    public Sink<T> getWriter() {
        return (Cell<T>) nextStripe();
    }

    /**
     * Each thread keeps the stripe it got on first use, so its own values stay in order.
     */
    public void offer(T value) {
        ((Cell<T>) localBuffer.get()).offer(value);
    }

    @Override
    public void drainAsync(Drainer<T> drainer, Executor executor, long retryInterval) {
        (drainTask = new DrainTask(drainer, executor, retryInterval)).reschedule();
    }

    private Object nextStripe() {
        // The counter may wrap to negative, but masking still yields an index from 0 to
        // stripeCount - 1.
        int i = counter.getAndIncrement() & mask;
        return stripes[i];
    }

    private class DrainTask implements Runnable {
        final Node[] cursors = new Node[stripeCount];
        boolean started = false;
        final Drainer<T> consumer;
        final Executor executor;
        final long delay;

        DrainTask(Drainer<T> consumer, Executor executor, long delay) {
            this.consumer = consumer;
            this.executor = executor;
            this.delay = delay;
        }

        void reschedule() {
            ScheduledRunner.scheduleOn(executor, this, delay);
        }

        @Override
        public void run() {
            // Only one run drains at a time across all tasks. A run that finds the flag taken
            // retries after the delay.
            if (draining.getAndSet(true)) {
                reschedule();
                return;
            }
            // a task replaced by a newer drainAsync call stops for good
            if (drainTask != this) {
                draining.set(false);
                return;
            }
            if (!started) {
                started = true;
                // Cursors are taken once, from each cell's tail at the first run. Later runs
                // resume from the last consumed node.
                for (int i = 0; i < stripeCount; i++) {
                    Cell<T> cell = (Cell<T>) stripes[i];
                    cursors[i] = cell.get();
                }
            }
            boolean consumed = false;
            try {
                try {
                    for (int i = 0; i < stripeCount; i++) {
                        Node cursor = cursors[i];
                        while (true) {
                            Node curNode = cursor.get();
                            if (curNode == null) {
                                break;
                            }

                            cursor.lazySet(null); // unlink the consumed node so it can be collected
                            // The cursor advances before consume, so an item whose consume throws
                            // is not handed over again.
                            cursors[i] = curNode;
                            cursor = curNode;

                            T value = (T) cursor.value;
                            cursor.value = null; // release value to GC

                            consumed = true;

                            consumer.consume(value);
                        }
                    }
                } finally {
                    // The flag is cleared before onDrained, so another task may start draining
                    // while onDrained runs.
                    draining.set(false);
                    if (consumed) {
                        consumer.onDrained();
                    }
                }
            } catch (Exception ignored) {
                // exceptions of the consumer are dropped; the next run goes on draining
            } finally {
                // Also reached when an Error escapes. Only a replaced task stops rescheduling.
                reschedule();
            }
        }
    }

    private static class Cell<T> extends AtomicReference<Node> implements Sink<T> {

        public Cell() {
            super(new Node(null));
        }

        /**
         * Inserts the specified element as the tail of this queue.
         *
         * @param value the element to add
         */
        @Override
        public void offer(T value) {
            Node node = new Node(value);
            // Swapping the tail first lets producers proceed without locks. Until prev.set runs,
            // the consumer stops at prev and takes the value on a later run.
            Node prev = getAndSet(node);
            prev.set(node);
        }

    }

    private class LocalBuffer extends ThreadLocal<Object> {
        @Override
        protected Object initialValue() {
            return nextStripe();
        }
    }

    public static <T> Channel2<T> create() {
        return create(Runtime.getRuntime().availableProcessors());
    }

    public static <T> Channel2<T> create(int desiredStripeCount) {
        // Zero would make highestOneBit return 0 and leave no stripes.
        if (desiredStripeCount < 1) {
            throw new IllegalArgumentException();
        }
        return new StripedBuffer<T>(desiredStripeCount);
    }
}
