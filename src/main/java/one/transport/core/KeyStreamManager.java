/*
 * Fetches key references through a request and response exchange over a timed transport and hands
 * them out as Listenable values. Each stream() call may schedule a ReadStarter, which registers a
 * ChunkReader in sessionRef and sends a one-frame request. Reply frames reach that reader through
 * deliverTo; it buffers them until end of stream, parses the reply on the executor, publishes the
 * key and clears sessionRef.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Subscribable;
import one.transport.concurrent.DefaultPromise;
import one.transport.concurrent.Futures;
import one.transport.concurrent.Listenable;
import one.transport.concurrent.Promise;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.keyexchange.KeyExchange;
import one.transport.keyexchange.KeyReference;
import one.transport.util.ChunkedDataOutput;
import one.transport.util.Result;

class KeyStreamManager {
    /**
     * Holds the reader of the exchange in progress, or null; every LazyStream of this manager
     * shares it, so only one exchange runs at a time across them.
     */
    private final AtomicReference<LazyStream.ChunkReader> sessionRef = new AtomicReference<>();
    private final Executor executor;
    private final TimedTransport transport;

    public KeyStreamManager(Executor executor, TimedTransport transport) {
        this.executor = executor;
        this.transport = transport;
    }

    public void deliverTo(Subscribable<InboundFrame> frames) {
        LazyStream.ChunkReader read = sessionRef.get();
        // With no exchange in progress the frames are not subscribed to, and nothing reads them.
        if (read == null) return;

        frames.subscribe(read);
    }

    public StreamSource open(Config stage, KeyReference reference) {
        LazyStream ls = new LazyStream(stage);
        ls.update(reference);
        return ls;
    }

    public boolean isSignature(short signature) {
        return signature == -20736;
    }

    private class LazyStream implements StreamSource {
        private final KeyExchange exchange;
        private final long minIntervalNanos;
        private final AtomicLong lastAttemptNanos = new AtomicLong(System.nanoTime());
        /**
         * Starts as the unfinished waiter promise and is replaced by an already completed future
         * once a key is known; volatile, so stream() callers see the latest one.
         */
        private volatile Listenable<KeyReference> current;
        private Promise<KeyReference> waiter = DefaultPromise.create();
        private KeyReference lastValue = null;

        private LazyStream(Config stage) {
            this.current = waiter;
            this.exchange = new KeyExchange(stage.verifyKey);
            this.minIntervalNanos = stage.timeoutNanos;
        }

        @Override
        public Listenable<KeyReference> stream() {
            maybeRefresh();
            return current;
        }

        private void maybeRefresh() {
            long nowNanos = System.nanoTime();
            long lastReqNanos = lastAttemptNanos.get();
            // Comparing by subtraction copes with nanoTime wraparound; a negative difference means
            // the next allowed attempt time has not come yet.
            if ((nowNanos - lastReqNanos) < 0) {
                return;
            }

            // The slot advances from the previous slot, not from now: with a 3 s interval and
            // creation at 0, a call at 1 s triggers and moves the slot to 3 s, a call at 2 s
            // returns, and a call at 4 s triggers and moves it to 6 s. Of racing callers, only the
            // one whose compareAndSet succeeds schedules a read.
            long nextReqNanos = lastReqNanos + minIntervalNanos;
            if (!lastAttemptNanos.compareAndSet(lastReqNanos, nextReqNanos)) {
                return;
            }

            executor.execute(new ReadStarter());
        }

        public void update(KeyReference reference) {
            if (reference == null) {
                return;
            } //end of if

            current = Futures.<KeyReference>immediateFuture(reference);
            waiter = null;
            lastValue = reference;
        }

        private class ReadStarter implements Runnable {
            @Override
            public void run() {
                ChunkReader reader = new ChunkReader();
                // Registering the reader before the request is sent lets deliverTo find it even if
                // the reply arrives at once; if a reader is already registered, this attempt ends
                // without sending.
                if (!sessionRef.compareAndSet(null, reader)) {
                    return; //session is already in progress
                } //end of if

                KeyValueWriter writer = new KeyValueWriter();
                reader.reader.writeRequest(writer);

                OutboundFrame req = new OutboundFrame(writer.toBytes());
                req.endOfStream = true;
                transport.onFrame((short) -20736, ChainUtil.of(req));
            }
        }

        private class ChunkReader implements Runnable, Handler2<InboundFrame> {
            final KeyExchange.ExchangeStep reader = exchange.start(lastValue);
            final ChunkedDataOutput buffer = new ChunkedDataOutput();

            @Override
            public void accept(Subscribable<InboundFrame> previous,
                               Link<InboundFrame> nextFrameLink) {
                InboundFrame nextFrame = nextFrameLink.getValue();
                if (nextFrame.length > 0) {
                    buffer.write(nextFrame.data, nextFrame.offset, nextFrame.length);
                } // end of if

                // The collected reply is parsed on the executor; until the last frame, the reader
                // subscribes to the next link to keep collecting.
                if (nextFrame.endOfStream) {
                    executor.execute(this); //process the collected response
                } else {
                    nextFrameLink.getNext().subscribe(this);
                } // end of if
            }

            @Override
            public void run() {
                StringTable response = StringTable.parse(buffer.toByteArray());
                Result<KeyReference> result = reader.readResponse(response);

                // On failure, current and lastValue keep their values, so callers keep the
                // previous key or keep waiting.
                if (result.isSuccess()) {
                    KeyReference key = result.get();

                    // Only the first key completes the waiter; later keys replace current with a
                    // new completed future.
                    Promise<KeyReference> lastWaiter = waiter;
                    if (lastWaiter != null) {
                        waiter = null;
                        lastWaiter.tryValue(key);
                    }

                    current = Futures.immediateFuture(key);
                    lastValue = key;
                }

                // The slot is cleared only if it still holds this reader, so the next scheduled
                // read can start a new exchange.
                sessionRef.compareAndSet(this, null);
            }
        }
    }
}
