/*
 * Runs request–response calls and long-lived channels over one datagram socket. DatagramLink hands
 * each incoming message to onMessage, which routes it by stream id to an open channel or to a
 * pending Call. send() resolves the session's target endpoint, takes a slot from the shared
 * 256-bit slot map, frames and encrypts the request and registers a Call. await() blocks until
 * that Call's promise completes or times out, and then always releases the slot. Key sources run
 * their exchange request on the client's single executor thread, and StreamRequest waits for that
 * key before it sends.
 */
package one.transport.core;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import one.transport.c.cipher.CompressionMode;
import one.transport.concurrent.DefaultPromise;
import one.transport.concurrent.Listenable;
import one.transport.concurrent.Listener;
import one.transport.concurrent.NamedThreadFactory;
import one.transport.concurrent.Promise;
import one.transport.datagram.SocketConfig;
import one.transport.keyexchange.KeyReference;
import one.transport.random.RandomUtils;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.util.LongArrayBits;
import one.transport.util.Result;

/**
 * The transport's factory: one datagram socket, the sessions queried on it, and the request
 * streams and key exchanges opened on a session.
 * <p>A request is one message of three length-prefixed segments (4-byte big-endian length each,
 * the layout FrameParser reads): trailers (plain; "e" names the key), headers ("req.c" request
 * id, "req.h" handler name, "con.ref", "z" body compression, "res.z" accepted response
 * compression) and body. Headers and body are encrypted with the key when there is one, the body
 * compressed first. The answer comes back on the same stream id in the same layout; its body is
 * the response stream. The stream id is priority in bits 12-15, 0x100 and a slot in the low byte.
 */
public final class TransportClient implements Closeable {

    /** Handler name of key exchange requests. */
    public static final String KEY_EXCHANGE = "key-exchange";

    /**
     * Names the socket and executor threads and serves as the statistics scope key shared by all
     * sessions of this client.
     */
    private final String name;
    private final ClientBuilder builder;
    private final ScopedStorage storage;
    private final DatagramLink link;
    private final ExecutorService executor;
    private final TaskExecutor taskExecutor;
    /**
     * Filled by send() and emptied by release(), so an id stays here only while a caller waits for
     * its answer.
     */
    private final Map<Short, Call> calls = new ConcurrentHashMap<>();
    private final Map<Short, OpenChannel> channels = new ConcurrentHashMap<>();
    /**
     * Four longs give 256 bits, one per low-byte slot of a stream id. Calls and channels draw from
     * the same map, so at most 256 streams are open at once. It is guarded by synchronizing on the
     * array itself.
     */
    private final long[] slots = new long[4];
    /**
     * Random per client and sent as "con.ref" in every request and channel message.
     */
    private final long connectionRef = RandomUtils.randomLong();
    /**
     * Volatile because setEnabled() and close() may run on any thread, while send paths read these
     * flags.
     */
    private volatile boolean enabled = true;
    private volatile boolean closed;

    private TransportClient(String name, ClientBuilder builder) throws SocketException {
        this.name = name;
        this.builder = builder;
        this.storage = new ScopedStorage(builder.storage);
        SocketConfig cfg = new SocketConfig();
        cfg.timeout = 300;
        // Port 0 binds any free local port, and every datagram received is passed to onMessage.
        this.link = new DatagramLink(Providers.socketOpener.open(new InetSocketAddress(0), cfg), this::onMessage, "ut2-" + name);
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ut2-" + name));
        this.taskExecutor = executor::execute;
        // The link starts only after every field is assigned, so an early message never reaches a
        // half-built client.
        link.start();
    }

    /**
     * Opens the client's socket. A socket that cannot be opened is reported to the listener and
     * the client then fails every request.
     */
    public static TransportClient create(String name, ClientBuilder builder) {
        try {
            return new TransportClient(name, builder);
        } catch (SocketException e) {
            // The listener hears the failure first, then the caller gets an IllegalStateException
            // and no client.
            builder.listener.onError(e);
            throw new IllegalStateException(e);
        }
    }

    public TaskExecutor getExecutor() {
        return taskExecutor;
    }

    /**
     * A session towards the given peers; requests go to the first endpoint with a UDP port and
     * move to the next one after a request times out.
     */
    public Transport query(Collection<Endpoint> endpoints, TransportOptions options) {
        // The endpoints are copied, so later changes to the caller's collection do not affect
        // rotation. Null options fall back to Policy.DEFAULT.
        return new Session(new ArrayList<>(endpoints), options == null ? Policy.DEFAULT : options.policy);
    }

    public KeyExchange keyExchange(Transport session) {
        // Only a Transport returned by query() passes this cast; any other subclass throws
        // ClassCastException.
        return new KeyExchange((Session) session);
    }

    public StreamRequest stream(Transport session) {
        return new StreamRequest((Session) session);
    }

    /**
     * A disabled client sends nothing and fails new requests at once.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Both layers are switched: the link stops sending, and send() and channel sends fail or
        // drop at their own checks.
        link.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void close() {
        // The flag is set before the link closes, so sends that check it afterwards stop there
        // instead of using a closed link.
        closed = true;
        link.close();
        executor.shutdown();
        // Pending calls are failed so that threads blocked in await() wake with an IOException
        // instead of waiting out their timeout.
        for (Call call : calls.values()) {
            call.response.tryException(new IOException("transport closed"));
        }
        calls.clear();
    }

    // ------------------------------ message layout

    static byte[] frame(byte[]... segments) {
        // Each segment costs a 4-byte length plus its bytes. For example, segments of 0, 5 and 10
        // bytes give 4+9+14 = 27 bytes.
        int total = 0;
        for (byte[] s : segments) {
            total += 4 + s.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(total);
        for (byte[] s : segments) {
            // ByteBuffer writes big-endian by default, which is the byte order unframe() reads
            // back.
            buf.putInt(s.length);
            buf.put(s);
        }
        return buf.array();
    }

    /**
     * Splits a message into its segments; a negative or overlong length gives null.
     */
    static byte[][] unframe(byte[] message, int count) {
        // Bytes after the last requested segment are ignored.
        ByteBuffer buf = ByteBuffer.wrap(message);
        byte[][] segments = new byte[count][];
        for (int i = 0; i < count; i++) {
            if (buf.remaining() < 4) {
                return null;
            }
            int len = buf.getInt();
            // The length is checked against the bytes left before allocating, so a bogus length
            // such as 2^30 returns null instead of allocating or underflowing.
            if (len < 0 || len > buf.remaining()) {
                return null;
            }
            segments[i] = new byte[len];
            buf.get(segments[i]);
        }
        return segments;
    }

    // ------------------------------ receive side

    private void onMessage(Ipv4Endpoint from, short stream, byte[] message) {
        // Channels are looked up first. The slot map keeps channel and call ids apart, because no
        // two live streams share a slot.
        OpenChannel channel = channels.get(stream);
        if (channel != null) {
            channel.onMessage(message);
            return;
        }
        Call call = calls.get(stream);
        if (call == null) {
            // An answer that arrives after its call was released, for example after a timeout, is
            // dropped here.
            return;
        }
        byte[][] parts = unframe(message, 3);
        if (parts == null) {
            call.response.tryException(new IOException("malformed response"));
            return;
        }
        try {
            StringTable trailers = StringTable.parse(parts[0]);
            KeyReference key = call.key;
            // Encryption is decided by the "e" trailer alone: an encrypted answer to a plain call
            // fails, and a plain answer to an encrypted call is read without the key.
            if (trailers.getValue("e") != null && key == null) {
                throw new IOException("response encrypted with unknown key");
            }
            if (trailers.getValue("e") == null) {
                key = null;
            }
            byte[] headerBytes = Compressor.decrypt(parts[1], key);
            // A null from decrypt means the bytes could not be decrypted, so the call fails rather
            // than parsing garbage.
            if (headerBytes == null) {
                throw new IOException("response headers not decrypted");
            }
            StringTable headers = StringTable.parse(headerBytes);
            // A peer-reported "err" header fails the call with that text, and the body is then
            // never decoded.
            String error = headers.getValue("err");
            if (error != null) {
                throw new IOException("peer error: " + error);
            }
            byte[] body = Compressor.decrypt(parts[2], key);
            // The body is decrypted first and then decompressed with the mode named in the
            // answer's "z" header, the reverse of the order send() uses.
            String z = headers.getValue("z");
            if (z != null && body != null) {
                body = Compressor.decompress(body, CompressionMode.valueOf(z));
            }
            if (body == null) {
                throw new IOException("response body not decoded");
            }
            call.response.tryValue(body);
        } catch (IOException | RuntimeException e) {
            // Runtime failures from parsing or decoding are wrapped, so a waiter in await() always
            // sees an IOException.
            call.response.tryException(e instanceof IOException ? e : new IOException(e));
        }
    }

    // ------------------------------ channels

    /**
     * Opens a long-lived channel to the session's peer: the factory's session gets a writer,
     * open() once the channel exists, every message the peer sends on it, and onClose() when the
     * returned resource is closed. Messages use the request layout with "req.h" = the channel
     * name, unencrypted.
     */
    public ManagedResource openChannel(Transport transport, ChannelOptions options) {
        final Session session = (Session) transport;
        // Without an executor of their own, callbacks run on the client's single thread, shared
        // with key exchanges.
        final Executor callbacks = options.executor != null ? options.executor : executor;
        final int slot;
        synchronized (slots) {
            slot = LongArrayBits.nextClearBit(slots, 0);
            // Unlike send(), running out of slots here throws an unchecked exception.
            if (slot > 255) {
                throw new IllegalStateException("too many streams");
            }
            LongArrayBits.set(slots, slot);
        }
        // Channel ids carry no priority bits, so they always fall in 0x100 to 0x1FF.
        final short id = (short) (0x100 | slot);
        final OpenChannel channel = new OpenChannel(id, slot, session, options.name, callbacks);
        // The handler is created before the channel is registered, so onMessage never finds a
        // channel without one.
        channel.handler = options.factory.create(channel);
        channels.put(id, channel);
        callbacks.execute(channel.handler::open);
        return channel;
    }

    private final class OpenChannel implements ChannelExecutor, ManagedResource {
        final short id;
        final int slot;
        final Session session;
        final String name;
        final Executor callbacks;
        ChannelSession handler;
        /**
         * Volatile because it is written by close() and read on the link thread and the callback
         * executor.
         */
        volatile boolean open = true;

        OpenChannel(short id, int slot, Session session, String name, Executor callbacks) {
            this.id = id;
            this.slot = slot;
            this.session = session;
            this.name = name;
            this.callbacks = callbacks;
        }

        @Override
        public void send(byte[] data) {
            // A channel send on a closed channel or a disabled client returns without error and
            // sends nothing.
            if (!open || closed || !enabled) {
                return;
            }
            try {
                KeyValueWriter headers = new KeyValueWriter();
                headers.putString("req.h", name);
                headers.putLong("con.ref", connectionRef);
                // The trailers segment is empty, so channel messages are never encrypted. Each
                // datagram is given a 30-second time to live, in nanoseconds.
                link.send(session.target(), id, frame(new byte[0], headers.toBytes(), data),
                        TimeUnit.SECONDS.toNanos(30));
            } catch (IOException e) {
                // Send failures are reported to the listener, not thrown to the handler.
                builder.listener.onError(e);
            }
        }

        void onMessage(byte[] message) {
            byte[][] parts = unframe(message, 3);
            // Only the body is passed on; trailers and headers of channel messages are ignored.
            if (parts == null || !open) {
                return;
            }
            final byte[] body = parts[2];
            callbacks.execute(() -> {
                // The channel is checked again when the task runs, because it may have closed
                // after the task was queued.
                if (open) {
                    handler.onData(body);
                }
            });
        }

        @Override
        public void execute(Runnable task) {
            callbacks.execute(task);
        }

        @Override
        public void close() {
            // Once open is false, later calls return at once, so onClose is queued at most once
            // per such call.
            if (!open) {
                return;
            }
            open = false;
            // The two-argument remove leaves the map alone if the id already belongs to another
            // channel.
            channels.remove(id, this);
            synchronized (slots) {
                LongArrayBits.clear(slots, slot);
            }
            // onClose runs on the callback executor, after any onData tasks already queued there.
            callbacks.execute(handler::onClose);
        }
    }

    // ------------------------------ send side

    private Call send(Session session, RequestOptions options, KeyReference key, byte[] content, long ttlNanos)
            throws IOException {
        if (closed || !enabled) {
            throw new IOException("transport disabled");
        }
        // The target is resolved before a slot is taken, so a session with no usable endpoint
        // fails without touching the slot map.
        Ipv4Endpoint to = session.target();
        int slot;
        synchronized (slots) {
            slot = LongArrayBits.nextClearBit(slots, 0);
            if (slot > 255) {
                throw new IOException("too many streams");
            }
            LongArrayBits.set(slots, slot);
        }
        // Priority keeps only its low 4 bits. For example, priority 3 and slot 5 give 0x3000 |
        // 0x100 | 5 = 0x3105.
        short id = (short) ((options.priority & 0xF) << 12 | 0x100 | slot);
        Call call = new Call(id, slot, key, session);
        // The call is registered before the datagram leaves, so even an immediate answer finds it.
        calls.put(id, call);

        KeyValueWriter trailers = new KeyValueWriter();
        KeyValueWriter headers = new KeyValueWriter();
        headers.putInt("req.c", RandomUtils.randomInt());
        headers.putString("req.h", options.name);
        headers.putLong("con.ref", connectionRef);
        if (options.transform != null) {
            headers.putString("z", options.transform.toString());
        }
        if (options.filter != null) {
            headers.putString("res.z", options.filter.toString());
        }
        // The key reference travels in the plain trailers, so the peer can pick the key before
        // decrypting the headers.
        if (key != null) {
            trailers.putString("e", key.getRef());
        }
        try {
            byte[] headers0 = Compressor.encrypt(headers.toBytes(), key);
            // The body is compressed and then encrypted.
            byte[] body0 = Compressor.encrypt(Compressor.compress(content, options.transform), key);
            link.send(to, id, frame(trailers.toBytes(), headers0, body0), ttlNanos);
        } catch (RuntimeException e) {
            // A runtime failure while encoding or sending frees the id and slot before it is
            // rethrown.
            release(call);
            throw e;
        }
        return call;
    }

    private void release(Call call) {
        // The two-argument remove leaves a newer call that reused this id in place.
        calls.remove(call.id, call);
        synchronized (slots) {
            LongArrayBits.clear(slots, call.slot);
        }
    }

    /**
     * Waits for the answer. It arrives whole, so its first byte and its end come together: the
     * call's timeout bounds the wait.
     */
    private byte[] await(Call call, CallOptions timeouts) throws IOException {
        long timeout = timeouts.getTimeout();
        final Object lock = new Object();
        final Result<?>[] holder = new Result<?>[1];
        // The result is handed over under a lock, and the wait loop checks holder under the same
        // lock, so a completion that comes before the wait is not lost.
        call.response.addListener(new Listener<byte[]>() {
            @Override
            public void onComplete(Result<byte[]> result) {
                synchronized (lock) {
                    holder[0] = result;
                    lock.notifyAll();
                }
            }
        }, Runnable::run);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        try {
            synchronized (lock) {
                while (holder[0] == null) {
                    long left = deadline - System.nanoTime();
                    // On timeout the session moves to its next endpoint, but only if this call's
                    // target is still the current one.
                    if (left <= 0) {
                        call.session.moveOn(call.target);
                        throw new InterruptedIOException("ut2 timeout");
                    }
                    // timedWait may return early or spuriously, so the loop recomputes the time
                    // left each round.
                    TimeUnit.NANOSECONDS.timedWait(lock, left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        } finally {
            // The call is released on success, failure, timeout and interrupt alike, so a late
            // answer is dropped in onMessage.
            release(call);
        }
        @SuppressWarnings("unchecked")
        Result<byte[]> result = (Result<byte[]>) holder[0];
        if (result.isFailure()) {
            Throwable error = result.getError();
            throw error instanceof IOException ? (IOException) error : new IOException(error);
        }
        return result.get();
    }

    private static final class Call {
        final short id;
        final int slot;
        final KeyReference key;
        final Session session;
        final Ipv4Endpoint target;
        final Promise<byte[]> response = DefaultPromise.create();

        Call(short id, int slot, KeyReference key, Session session) {
            this.id = id;
            this.slot = slot;
            this.key = key;
            this.session = session;
            // send() calls target() just before this, so this captures the endpoint the request
            // went to. moveOn compares against it by identity.
            this.target = session.current;
        }
    }

    // ------------------------------ sessions, streams, key exchange

    private final class Session extends Transport {
        final List<Endpoint> endpoints;
        final Policy policy;
        /**
         * Index of the endpoint to try first, and after a successful resolution, the index of
         * current.
         */
        private int next;
        volatile Ipv4Endpoint current;

        Session(List<Endpoint> endpoints, Policy policy) {
            this.endpoints = endpoints;
            this.policy = policy;
        }

        synchronized Ipv4Endpoint target() throws IOException {
            if (current == null) {
                // The search starts at next and wraps around. For example, with 3 endpoints and
                // next = 2 it tries 2, 0, 1, skipping entries without a UDP port and hosts that do
                // not resolve. Name lookup blocks while the session lock is held.
                for (int i = 0; i < endpoints.size() && current == null; i++) {
                    Endpoint e = endpoints.get((next + i) % endpoints.size());
                    if (e.getUdpPort() <= 0) {
                        continue;
                    }
                    try {
                        current = Ipv4Endpoint.fromSocketAddress(
                                new InetSocketAddress(InetAddress.getByName(e.getHost()), e.getUdpPort()));
                        next = (next + i) % endpoints.size();
                    } catch (UnknownHostException ignored) {
                    }
                }
                if (current == null) {
                    throw new IOException("no udp endpoint");
                }
            }
            return current;
        }

        synchronized void moveOn(Ipv4Endpoint failed) {
            // With one endpoint, current is never dropped, so every retry goes to the same
            // address.
            if (current == failed && endpoints.size() > 1) {
                current = null;
                next = (next + 1) % endpoints.size();
            }
        }

        @Override
        Policy defaultPolicy() {
            return policy;
        }

        @Override
        Collection<Endpoint> endpoints() {
            return Collections.unmodifiableList(endpoints);
        }

        @Override
        ScopedStorage.Scope2 stats() {
            // The statistics scope is keyed by the client name, so all sessions of one client
            // share it.
            return storage.scope(name);
        }

        @Override
        public void close() {
            // Only this session's pending calls are failed; channels opened on it stay open.
            for (Call call : calls.values()) {
                if (call.session == this) {
                    call.response.tryException(new IOException("session closed"));
                }
            }
        }

        @Override
        public TransportClient getClient() {
            return TransportClient.this;
        }
    }

    /**
     * Request streams of one handler. Each call sends the content and returns the answer's body.
     */
    public final class StreamRequest {
        private final Session session;
        /**
         * Volatile so that configure() from another thread is seen. stream() reads it once, so one
         * call never mixes two option sets.
         */
        private volatile RequestOptions options = new RequestOptions();

        private StreamRequest(Session session) {
            this.session = session;
        }

        public void configure(RequestOptions options) {
            this.options = options;
        }

        public InputStream stream(byte[] content, CallOptions timeouts) throws IOException {
            RequestOptions options = this.options;
            KeyReference key = null;
            if (options.keySource != null) {
                // The key wait and the answer wait each get the full timeout, so one call can
                // block for up to twice that time.
                key = awaitKey(options.keySource, timeouts);
            }
            // The datagram's time to live is the call timeout capped at 600 000 ms.
            long ttl = TimeUnit.MILLISECONDS.toNanos(Math.min(timeouts.getTimeout(), 600_000L));
            Call call = send(session, options, key, content, ttl);
            // The whole answer is held in memory and then wrapped as a stream.
            return new ByteArrayInputStream(await(call, timeouts));
        }
    }

    private static KeyReference awaitKey(ConnectionSource keySource, CallOptions timeouts) throws IOException {
        final Object lock = new Object();
        final Result<?>[] holder = new Result<?>[1];
        keySource.get().addListener(new Listener<KeyReference>() {
            @Override
            public void onComplete(Result<KeyReference> result) {
                synchronized (lock) {
                    holder[0] = result;
                    lock.notifyAll();
                }
            }
        }, Runnable::run);
        // Unlike await(), a timeout here does not rotate the session's endpoint, because nothing
        // was sent yet.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeouts.getTimeout());
        try {
            synchronized (lock) {
                while (holder[0] == null) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        throw new InterruptedIOException("key exchange timeout");
                    }
                    TimeUnit.NANOSECONDS.timedWait(lock, left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        @SuppressWarnings("unchecked")
        Result<KeyReference> result = (Result<KeyReference>) holder[0];
        if (result.isFailure()) {
            // The exchange's own error is kept as the cause.
            throw new IOException("key exchange failed", result.getError());
        }
        return result.get();
    }

    /**
     * Agrees a key with the peer (ECDH on prime256v1, the answer signed with the configured
     * public key) and renews it once the configured period has passed.
     */
    public final class KeyExchange {
        private final Session session;
        /**
         * Not volatile: configure() is expected before create(), which captures the current
         * config.
         */
        private Config config = new Config();

        private KeyExchange(Session session) {
            this.session = session;
        }

        public void configure(Config config) {
            this.config = config;
        }

        public ConnectionSource create() {
            // Each source captures the config at creation, so a later configure() does not change
            // existing sources.
            return new KeySource(session, config);
        }
    }

    private final class KeySource implements ConnectionSource {
        private final Session session;
        private final Config config;
        private final one.transport.keyexchange.KeyExchange exchange;
        /**
         * The exchange request uses its own fixed 15-second timeout, not the caller's.
         */
        private final CallOptions timeouts = new CallOptions().withTimeout(15_000L);
        private Promise<KeyReference> current;
        private long startedAt;

        KeySource(Session session, Config config) {
            this.session = session;
            this.config = config;
            this.exchange = new one.transport.keyexchange.KeyExchange(config.verifyKey);
        }

        @Override
        public synchronized Listenable<KeyReference> get() {
            long now = System.nanoTime();
            // A new exchange starts when there is none or when the current one started more than
            // config.timeoutNanos ago, measured from its start rather than its completion.
            if (current == null || now - startedAt > config.timeoutNanos) {
                KeyReference previous = null;
                if (current != null) {
                    Promise<KeyReference> old = current;
                    final KeyReference[] known = new KeyReference[1];
                    old.addListener(result -> {
                        if (result.isSuccess()) {
                            known[0] = result.get();
                        }
                    }, Runnable::run);
                    // This holds the old key only if the listener set it before addListener
                    // returned; otherwise the new exchange starts from null.
                    previous = known[0];
                }
                final Promise<KeyReference> promise = DefaultPromise.create();
                // The promise is replaced before the exchange runs, so concurrent get() callers
                // share one new exchange.
                current = promise;
                startedAt = now;
                final one.transport.keyexchange.KeyExchange.ExchangeStep step = exchange.start(previous);
                // The exchange runs on the client's single thread. While it waits for the answer,
                // that thread runs no other task, including channel callbacks on the default
                // executor.
                executor.execute(() -> {
                    try {
                        KeyValueWriter request = new KeyValueWriter();
                        step.writeRequest(request);
                        RequestOptions options = new RequestOptions().withName(KEY_EXCHANGE);
                        // Exchange requests always go unencrypted and uncompressed, since these
                        // options set no transform or key.
                        Call call = send(session, options, null, request.toBytes(),
                                TimeUnit.MILLISECONDS.toNanos(timeouts.getTimeout()));
                        Result<KeyReference> result = step.readResponse(StringTable.parse(await(call, timeouts)));
                        if (result.isFailure()) {
                            // A failed result is forgotten so the next get() starts over, but
                            // current waiters still receive the failure.
                            forget(promise);
                        }
                        promise.complete(result);
                    } catch (IOException | RuntimeException e) {
                        forget(promise);
                        promise.tryException(e);
                    }
                });
            }
            return current;
        }

        /**
         * A failed exchange is not kept: the next request starts a new one.
         */
        private synchronized void forget(Promise<KeyReference> promise) {
            // Only the promise that is still current is cleared, so a failure of an older exchange
            // cannot drop a newer one.
            if (current == promise) {
                current = null;
            }
        }
    }
}
