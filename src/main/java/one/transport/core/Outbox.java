/*
 * Collects items in a buffer and, on drain, hands the whole batch to a UdpAgent's send queue;
 * NO_OP is a shared instance whose enqueue and drain do nothing.
 */
package one.transport.core;

import one.transport.collect.ObjectBuffer;

public class Outbox {

    public static final Outbox NO_OP = new NullOutbox();

    public final ObjectBuffer queue;
    public final UdpAgent agent;

    public Outbox(UdpAgent agent) {
        this.queue = new ObjectBuffer();
        this.agent = agent;
    }

    public void enqueue(Object item) {
        queue.add(item);
    }

    public void drain() {
        Object[] items = queue.drain();
        // An empty buffer drains to null, so nothing is posted.
        if (items != null) {
            agent.sendQueue.offer(items);
        }
    }

    private static class NullOutbox extends Outbox {

        public NullOutbox() {
            super(null);
        }

        @Override
        public void enqueue(Object item) {
        }

        @Override
        public void drain() {
        }
    }
}
