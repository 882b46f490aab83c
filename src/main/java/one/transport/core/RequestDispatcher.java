/*
 * Starts request streams and relays their traffic. dispatch can first wait for a key from the
 * configured key source. A DispatchTask on listenerExecutor then opens each StreamSession once,
 * sends a two-frame header and registers a DispatchListener in pending. Incoming messages and
 * completion are moved onto listenerExecutor to reach the ChannelSession. Outgoing responses are
 * compressed, encrypted and chained onto the output on ioExecutor.
 */
package one.transport.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Settable;
import one.transport.c.chain.Subscribable;
import one.transport.table.KeyValueWriter;
import one.transport.keyexchange.KeyReference;

class RequestDispatcher implements ManagedResource {
    /**
     * Read and written only on listenerExecutor, in DispatchTask.run (which dispatch hands to it) and EndTask.
     */
    private final Map<StreamManager.StreamSession, DispatchListener> pending = new HashMap<>();

    private final ChannelOptions config;
    private final TaskExecutor ioExecutor;
    private final TaskExecutor listenerExecutor;

    public RequestDispatcher(Executor ioExecutor, ChannelOptions config) {
        this.config = config;
        this.ioExecutor = SerializingExecutors.create(ioExecutor);
        // Listener work falls back to the I/O executor when the options name no executor.
        this.listenerExecutor = SerializingExecutors.create(config.executor != null ? config.executor : ioExecutor);
    }

    public void dispatch(StreamManager.StreamSession stream) {
        DispatchTask task = new DispatchTask(stream);
        // With a key source, the task runs only after its key lookup succeeds; without one, it
        // runs at once and the request key stays null.
        if (config.keySource != null) {
            SelectorConnection sessionContext = config.keySource.session();
            sessionContext.submit(task, listenerExecutor);
        } else {
            listenerExecutor.execute(task);
        }
    }

    @Override
    public void close() {
    }

    class DispatchListener implements ChannelExecutor {
        final KeyReference request;
        /**
         * Open tail of the outbound chain. Each EncryptTask fills it and replaces it with a fresh
         * settable, so frames leave in the order they were sent.
         */
        Settable<OutboundFrame> responder;
        ChannelSession call;
        boolean started = true;

        private DispatchListener(KeyReference request, Settable<OutboundFrame> responder) {
            this.request = request;
            this.responder = responder;
        }

        public void onMessage(byte[] message) {
            // the first message is dropped
            if (started) {
                started = false;
            } else {
                // Handing the data to listenerExecutor keeps every use of call on the executor
                // that created it.
                listenerExecutor.execute(new DataTask(message));
            }
        }

        public void onComplete() {
            listenerExecutor.execute(new EndTask());
        }

        @Override
        public void send(byte[] response) {
            ioExecutor.execute(new EncryptTask(response));
        }

        @Override
        public void execute(Runnable task) {
            listenerExecutor.execute(task);
        }

        private class PollTask implements Runnable {

            @Override
            public void run() {
                call.poll();
            }

        }

        private class DataTask implements Runnable {
            byte[] data;

            DataTask(byte[] data) {
                this.data = data;
            }

            @Override
            public void run() {
                call.onData(data);
            }
        }

        private class EndTask implements Runnable {

            @Override
            public void run() {
                call.end();
                // Removes the first entry mapped to this listener, so a later dispatch of the same
                // handle builds a new listener.
                pending.values().remove(DispatchListener.this);
            }

        }

        private class EncryptTask implements Runnable {
            byte[] data;

            EncryptTask(byte[] data) {
                this.data = data;
            }

            @Override
            public void run() {
                // Compresses with the outbound setting, then encrypts with the request key; the
                // reply path in StreamManager undoes these steps in reverse order.
                byte[] encoded = Compressor.compress(data, config.outbound);
                encoded = Compressor.encrypt(encoded, request);
                Settable<OutboundFrame> previous = responder;
                responder = ChainUtil.newSettable();
                // Each frame is preceded by a frame that carries its length.
                ChainUtil.setChain(previous, responder, OutboundFrame.withLength(encoded.length), new OutboundFrame(encoded));
            }
        }
    }

    private class DispatchTask implements Runnable, one.transport.core.concurrent.Listener<KeyReference> {
        KeyReference request;
        StreamManager.StreamSession handle;

        DispatchTask(StreamManager.StreamSession handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            // A handle already in pending is only polled again; the header frames and the session
            // start happen once per handle.
            DispatchListener listener = pending.get(handle);
            if (listener == null) {
                KeyValueWriter writer = new KeyValueWriter();
                KeyReference request = this.request;

                if (request != null) {
                    String ref = request.getRef();
                    writer.putString("e", ref);
                }

                // The first frame holds only the key reference entry, and no entry when request is
                // null; reset keeps that entry out of the second frame.
                byte[] data = writer.toByteArray();
                writer.reset();
                String method = config.name;
                writer.putString("req.h", method);

                if (config.outbound != null) {
                    writer.putString("z", String.valueOf(config.outbound));
                }

                if (config.inbound != null) {
                    writer.putString("res.z", String.valueOf(config.inbound));
                }

                byte[] payload = writer.toByteArray();
                KeyReference enveloped = this.request;
                // Only the second frame is encrypted; the first is sent as written.
                payload = Compressor.encrypt(payload, enveloped);

                Settable<OutboundFrame> responder = ChainUtil.newSettable();

                Subscribable<OutboundFrame> rawOut = ChainUtil.chain(responder,
                        OutboundFrame.withLength(data.length), new OutboundFrame(data),
                        OutboundFrame.withLength(payload.length), new OutboundFrame(payload));

                listener = new DispatchListener(this.request, responder);
                listener.call = config.factory.create(listener);
                // Registered before start, so a repeated dispatch of the same handle finds this
                // listener.
                pending.put(handle, listener);

                handle.start(listener, rawOut);
            }
            // Every run queues a poll, for new and existing listeners alike.
            listenerExecutor.execute(listener.new PollTask());
        }

        @Override
        public void onComplete(one.transport.core.util.Result<KeyReference> result) {
            // A failed key lookup is ignored, so that stream is never started.
            if (result.isSuccess()) {
                request = result.get();
                run();
            }
        }
    }
}
