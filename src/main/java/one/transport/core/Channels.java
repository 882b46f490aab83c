/*
 * Builds ValueChannels as chains of Settable links: take returns the current empty link, and put
 * fills it with the value plus a fresh empty link that becomes the new head.
 */
package one.transport.core;

import java.util.concurrent.atomic.AtomicReference;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Settable;
import one.transport.c.chain.Subscribable;

public class Channels {
    public static <T> ValueChannel<T> simpleChannel() {
        return new SimpleChannel<T>();
    }

    public static <T> ValueChannel<T> atomicChannel() {
        return new AtomicChannel<T>();
    }

    private static class AtomicChannel<T>
            extends AtomicReference<Settable<T>>
            implements ValueChannel<T> {

        public AtomicChannel() {
            super(ChainUtil.<T>newSettable());
        }

        @Override
        public Subscribable<T> take() {
            return this.get();
        }

        @Override
        public void put(T value) {
            Settable<T> nextHolder = ChainUtil.newSettable();
            // Swapping first gives each concurrent put its own link, so values enter the chain in
            // the order of the swaps.
            this.getAndSet(nextHolder).set(value, nextHolder);
        }
    }

    private static class SimpleChannel<T> implements ValueChannel<T> {
        private Settable<T> holder;

        public SimpleChannel() {
            this.holder = ChainUtil.newSettable();
        }

        @Override
        public Subscribable<T> take() {
            return this.holder;
        }

        @Override
        public void put(T value) {
            // Java reads the receiver before it evaluates the argument, so the old link is filled
            // and points at the new one; no lock is taken here.
            this.holder.set(value, holder = ChainUtil.newSettable());
        }
    }
}
