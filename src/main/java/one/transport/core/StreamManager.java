/*
 * Allocates numbered sessions on a transport and reassembles their replies. Starting a
 * StreamSession takes the lowest free of 256 slots, derives a stream id from it, registers a
 * SessionCallback and opens the stream on the handler. subscribe later connects an inbound frame
 * source to the callback registered under that id. Callbacks collect data until a segment ends,
 * then decrypt and decompress it for the dispatch listener; an abort completes the listener and
 * frees the slot.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import one.transport.c.chain.Subscribable;
import one.transport.core.packet.BufferSlice;
import one.transport.util.ChunkedDataOutput;
import one.transport.util.LongArrayBits;

class StreamManager {
    /**
     * Four longs give one bit per slot, 256 slots in all; a set bit marks a slot in use.
     */
    private final long[] window = new long[4];
    private final b.a.c.c_2<StreamSession.SessionCallback> callbacks = new b.a.c.a.c_2<>();

    private final TaskExecutor executor;
    private final TimedTransport handler;

    public StreamManager(Executor executor, TimedTransport handler) {
        this.executor = SerializingExecutors.create(executor);
        this.handler = handler;
    }

    public void subscribe(short streamId, Subscribable<InboundFrame> callback) {
        SubscribeTask task = new SubscribeTask(streamId, callback);
        executor.execute(task);
    }

    public StreamSession createSession(ChannelOptions config) {
        return new StreamSession(config);
    }

    public boolean isStreamFrame(short streamId) {
        // Ids made by SessionStart pass this test: 0xC200 | i masked with 0x8f00 leaves 0x8200,
        // which is 33280, for any i up to 255.
        return (streamId & 0x8f00) == 33280;
    }

    public class StreamSession {

        private final ChannelOptions config;

        StreamSession(ChannelOptions config) {
            this.config = config;
        }

        public void start(RequestDispatcher.DispatchListener listener, Subscribable<OutboundFrame> responder) {
            // Opening is handed to the manager's executor, where the slot bitmap and callbacks are
            // used.
            SessionStart task = new SessionStart(listener, responder);
            executor.execute(task);
        }

        private class SessionStart implements Runnable {
            RequestDispatcher.DispatchListener listener;
            Subscribable<OutboundFrame> responder;

            SessionStart(RequestDispatcher.DispatchListener listener, Subscribable<OutboundFrame> responder) {
                this.listener = listener;
                this.responder = responder;
            }

            @Override
            public void run() {
                int i = LongArrayBits.nextClearBit(window, 0);
                // With all 256 slots taken, the session is not opened and its listener is completed.
                if (i > 255) {
                    listener.onComplete();
                    return; // stream exhausted
                }
                // Slot 5, for example, becomes id 0xC205.
                int streamId = i | 0xC200;
                short stamp = (short) streamId;

                SessionCallback callback = new SessionCallback(i, listener);
                callbacks.a(stamp, callback);
                LongArrayBits.set(window, i);
                handler.open(stamp, responder);
            }
        }

        private class SessionCallback extends FrameParser {
            final ChunkedDataOutput buffer = new ChunkedDataOutput();
            final int streamId;
            final RequestDispatcher.DispatchListener listener;

            SessionCallback(int streamId, RequestDispatcher.DispatchListener listener) {
                this.streamId = streamId;
                this.listener = listener;
            }

            @Override
            protected void onData(BufferSlice slice) {
                // Empty slices add nothing.
                if (slice.length > 0) {
                    buffer.write(slice.data, slice.offset, slice.length);
                }
            }

            @Override
            protected void onSegmentEnd() {
                // The buffer is reset after its bytes are taken, so the next segment starts empty.
                byte[] bytes = buffer.toByteArray();
                buffer.reset();
                executor.execute(new ReplyTask(bytes));
            }

            @Override
            protected void onAbort() {
                executor.execute(new CloseTask());
            }

            private class ReplyTask implements Runnable {
                byte[] bytes;

                public ReplyTask(byte[] bytes) {
                    this.bytes = bytes;
                }

                @Override
                public void run() {
                    // Undoes the send path in reverse order: decrypt with the listener's key
                    // first, then decompress with the inbound setting.
                    byte[] decoded = Compressor.decrypt(bytes, listener.request);
                    decoded = Compressor.decompress(decoded, config.inbound);
                    listener.onMessage(decoded);
                }
            }

            class CloseTask implements Runnable {
                @Override
                public void run() {
                    // Clearing the bit lets a later SessionStart reuse this slot.
                    listener.onComplete();
                    LongArrayBits.clear(window, streamId);
                }
            }
        }

    }

    private class SubscribeTask implements Runnable {
        short streamId;
        Subscribable<InboundFrame> callback;

        SubscribeTask(short streamId, Subscribable<InboundFrame> callback) {
            this.streamId = streamId;
            this.callback = callback;
        }

        @Override
        public void run() {
            StreamSession.SessionCallback chat = callbacks.b_(streamId);
            // An id with no registered callback is ignored, and the source is left unsubscribed.
            if (chat != null) {
                callback.subscribe(chat);
            }
        }
    }
}
