/*
 * Sends requests as multiplexed streams and routes each response stream back to its request.
 * newCall gives a factory whose open builds a RequestTask and returns its ResponseStream at once.
 * The task runs on executor, either directly or after the key source resolves; it takes a free
 * slot out of 256 tracked in slots, opens an outbound stream under an id built from priority and
 * slot, writes trailers, headers and body each behind a 4-byte length, and records itself in
 * pending. submit later passes a response id to pending on the executor and attaches the response
 * chain to any task that comes back. End of stream frees the slot, and closing the response stream
 * cancels the task.
 */
package one.transport.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import one.transport.random.RandomUtils;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Settable;
import one.transport.c.chain.Subscribable;
import one.transport.c.cipher.CompressionMode;
import one.transport.concurrent.Listener;
import one.transport.table.KeyValueWriter;
import one.transport.keyexchange.KeyReference;
import one.transport.util.LongArrayBits;
import one.transport.util.Result;

/**
 * Manages multiplexed reliable data streams.
 * 
 */
class RequestManager {
    private final TaskExecutor executor;
    private final TimedTransport transport;
    /**
     * Ticked on every batch of response frames, and given to each task's dispatcher as its timer.
     */
    private final Clock clock = new Clock();
    private final b.a.c.c_2<RequestTask> pending = new b.a.c.a.c_2<>();
    
    /**
     * 256 bits, one per slot; a set bit marks a slot in use.
     */
    private final long[] slots = new long[4];
    
    /**
     * Creates a new RequestManager instance.
     * 
     * @param executor the executor to use
     * @param transport the transport instance
     */
    public RequestManager(TaskExecutor executor, TimedTransport transport) {
        this.executor = executor;
        this.transport = transport;
    }
    
    /**
     * Attaches an output.
     * 
     * @param id the stream id
     * @param callback the output callback
     */
    public void submit(short id, Subscribable<InboundFrame> callback) {
        ResponseAttach attach = new ResponseAttach(id, callback);
        // Runs on executor, where RequestTask.run also updates pending.
        executor.execute(attach);
    }
    
    /**
     * Creates a new stream call.
     * 
     * @return the factory object
     */
    public StreamFactory newCall() {
        return new RequestStreamFactory();
    }
    
    /**
     * Checks if the id is a stream frame.
     * 
     * @param id the id
     * @return true if the id is a stream frame, otherwise false
     */
    public boolean isStreamFrame(short id) {
        // True when bits 8 to 11 equal 1, as in ids built by RequestTask.run; priority 3 and slot
        // 5 give 0x3105, which passes.
        return (id & 0xf00) == 256;
    }
    
    private class ResponseAttach implements Runnable {
        short streamId;
        Subscribable<InboundFrame> callback;
        
        ResponseAttach(short streamId, Subscribable<InboundFrame> callback) {
            this.streamId = streamId;
            this.callback = callback;
        }

        @Override
        public void run() {
            RequestTask task = pending.b_(streamId);
            
            if (task != null) {
                task.attach(callback);
            }
        }
    }
    
    private class RequestStreamFactory extends StreamFactory {
        /**
         * Holds defaults until configure replaces it; each RequestTask copies the reference when
         * it is built, so configure only affects later opens.
         */
        RequestOptions options;
        
        public RequestStreamFactory() {
            options = new RequestOptions();
        }

        @Override
        public void configure(RequestOptions options) {
            this.options = options;
        }

        @Override
        public InputStream open(byte[] content, CallOptions options) {
            // A null body is rejected before any task exists.
            Objects.requireNonNull(content);
            
            RequestTask task =  new RequestTask(this, content);
            // Timeouts and timer are set before the task can run on the executor.
            task.dispatcher.setTimeouts(options);
            task.dispatcher.setTimer(clock);
            
            // With a key source the task runs only after the key resolves; otherwise it runs at once.
            // The stream is returned either way.
            if (this.options.keySource != null) {
                this.options.keySource.getKey()
                    .addListener(task, executor);
            } else {
                executor.execute(task);
            }
            
            // Returned before the task runs; reads wait in the dispatcher until response frames
            // arrive.
            return task.new ResponseStream();
        }
    }
    
    private class RequestTask implements Runnable, Listener<KeyReference>, Handler2<InboundFrame> {
        /**
         * Random per request, and sent as the req.c header.
         */
        final int requestId = RandomUtils.randomInt();
        final String traceTag = ProtocolConstants.takeThreadName();
        final FramedStream dispatcher = new FramedStream(executor);
        final KeyValueWriter trailers = new KeyValueWriter();
        final KeyValueWriter headers = new KeyValueWriter();
        
        final byte[] body;
        final RequestOptions options;
        
        KeyReference reply;
        Settable<OutboundFrame> writer;
        /**
         * Replaced by the chosen slot when run takes one.
         */
        int slot = 256;
        
        /**
         * Set by ResponseStream.run and checked only at the start of run, so a cancel after run
         * has started is left to finish.
         */
        boolean cancelled = false;
        
        final TimingBuffer timing = new TimingBuffer();
        /**
         * Decided once, when the task is built, from the transport deadline.
         */
        final boolean traced = Tracing.isMasked(transport.getDeadline());
        
        RequestTask(RequestStreamFactory factory, byte[] body) {
            this.body = body;
            this.options = factory.options;
            
            // These three headers are written at construction; run adds z and res.z.
            headers.putInt("req.c", requestId);
            headers.putString("req.h", options.name);
            headers.putLong("con.ref", transport.getDeadline());
        }
        
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            
            // Writes a tag 0 event marking the start of the run.
            timing.grow();
            
            CompressionMode compression = options.transform;
            CompressionMode acceptable = options.filter;
            
            if (compression != null) {
                headers.putString("z", compression.toString());
            }
            
            if (acceptable != null) {
                headers.putString("res.z", acceptable.toString());
                dispatcher.setCompression(acceptable);
            }
            
            KeyReference ref = reply;
            
            // Without a reply key, no e trailer and no cipher are set, but reply is still passed
            // to encrypt below.
            if (ref != null) {
                String key = ref.getRef();
            
                trailers.putString("e", key);
                dispatcher.setCipher(reply);
            }
            
            // Trailers are sent without passing through encrypt, unlike headers and body.
            byte[] trailers0 = trailers.toBytes();
            
            byte[] headers0 = Compressor.encrypt(headers.toBytes(), reply);
            byte[] body0 = Compressor.encrypt(Compressor.compress(body, compression), reply);
            
            // The first free slot is taken after encryption and compression, so a failure there
            // holds no slot. Above 255 means all 256 slots are in use, and the bit is set only
            // after this check passes.
            if ((slot = LongArrayBits.nextClearBit(slots, 0)) > 255) {
                // Throwing here leaves no stream opened and no entry in pending.
                throw new IllegalStateException();
            }
            
            LongArrayBits.set(slots, slot);
            
            // Priority 2 and slot 7 give 0x2107: priority goes in the top four bits, and 0x100 is
            // the mark isStreamFrame checks.
            short id = (short) (options.priority << 12 | 0x100 | slot);
            
            writer = ChainUtil.newSettable();
            transport.open(id, writer);
            // The first Settable goes to the transport; writer is evaluated before it is
            // reassigned, so it ends up as the new tail link that finish later sets. The wire
            // order is the trailers length, trailers, headers length, headers, body length, body.
            ChainUtil.setChain(writer, writer = ChainUtil.newSettable(),
                    OutboundFrame.withLength(trailers0.length),
                    new OutboundFrame[] {
                        new OutboundFrame(trailers0),
                        OutboundFrame.withLength(headers0.length),
                        new OutboundFrame(headers0),
                        OutboundFrame.withLength(body0.length),
                        new OutboundFrame(body0)
                    }
            );
            
            // The task is registered only after its stream is opened, so a submit for this id
            // before then finds no task.
            pending.a(id, this);
        }

        @Override
        public void onComplete(Result<KeyReference> result) {
            if (result.isSuccess()) {
                this.reply = result.get();
                
                run();
            } else {
                // On a failed key, the error goes to the dispatcher, and no slot is taken and no
                // stream is opened.
                this.dispatcher.fail(result.getError());
            }
        }
        
        void attach(Subscribable<InboundFrame> callback) {
            // The task subscribes before the dispatcher.
            callback.subscribe(this);
            callback.subscribe(dispatcher);
        }

        @Override
        public void accept(Subscribable<InboundFrame> caller, Link<InboundFrame> frames) {
            // One tick per call to accept, not per frame.
            clock.tick();
            
            do {
                InboundFrame frame = frames.getValue();
                
                if (traced) {
                    timing.startChunk(frame.length);
                }
                
                // End of stream hands CancelTask to the executor to free the slot and send an end
                // frame with flush false, then stops listening.
                if (frame.endOfStream) {
                    CancelTask cancelTask = new CancelTask();
                    executor.execute(cancelTask);
                    
                    if (traced) {
                        timing.writeEnd();
                        
                        Tracing.Chunk chunk = new Tracing.Chunk();
                        chunk.offset = transport.getDeadline();
                        chunk.tag = traceTag;
                        chunk.payload = timing.toBytes();
                        
                        Tracing.streamPool.offer(chunk);
                    }
                    
                    return;
                }
                
                // The loop continues while listen returns a link; a null ends this call.
                frames = frames.getNext().listen(this);
            } while (frames != null);
        }
        
        /**
         * Runs at most once in effect: writer is cleared, so later calls do nothing. success is
         * true when the reader closes and false after end of stream.
         */
        void finish(boolean success) {
            if (writer != null) {
                OutboundFrame frame = new OutboundFrame();
                frame.endOfStream = true;
                frame.flush = success;
                
                ChainUtil.setValue(writer, frame);
                writer = null;
            }
        }
        
        private class ResponseStream extends FilterInputStream implements Runnable {

            ResponseStream() {
                // The dispatcher's stream is opened when the ResponseStream is built, before the
                // task has run.
                super(dispatcher.openStream());
            }

            @Override
            public void close() throws IOException {
                // Cancelling is queued on the executor, while the underlying stream is closed
                // right away on the caller's thread.
                executor.execute(this);
                
                super.close();
            }

            @Override
            public void run() {
                cancelled = true;
                finish(true);
            }
            
        }
        
        class CancelTask implements Runnable {

            @Override
            public void run() {
                // Frees the slot for reuse by a later run.
                LongArrayBits.clear(slots, slot);
                finish(false);
            }
            
        }
    }
}
