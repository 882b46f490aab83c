/*
 * Runs one loop thread that owns the session table and routes queued messages between the network
 * selector side and a set of worker shards. Other threads hand work in through the event queue
 * (setActive, requestClose and the ResponseHandler set up by submit). On each pass the loop drains
 * that queue, runs both timer wheels, flushes the outbox to the selector and drains each shard.
 * Sessions are created by accept or connect messages, gain a selector-side flow and a shard-side
 * flow, and leave the table only once neither flow remains. Listener callbacks, stats and errors
 * are handed to taskRunner instead of running on the loop.
 */
package one.transport.core;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Settable;
import one.transport.c.chain.Subscribable;
import one.transport.collect.ObjectBuffer;
import one.transport.collect.RecentLongs;
import one.transport.c.m.c.TaskScheduler;

@SuppressWarnings("unchecked")
class ChannelEventLoop extends ManagerThread implements Runnable {

    /**
     * Ids of sessions taken out of the table: removeSession offers them and handleAccept checks
     * them.
     */
    private final RecentLongs filter;
    private final b.a.c.b_2<StreamChannel> sessions = new b.a.c.a.b_2<StreamChannel>();
    public final TaskScheduler writeWheel;
    public final TaskScheduler readWheel;
    public final ObjectBuffer outbox;
    public final List<UdpAgent> connectors;
    public final List<UdpReceiver> observers;
    /**
     * One Outbox per worker, indexed by a session's groupId, by bucketOf or by the low bits of
     * lastTick; every entry starts as Outbox.NO_OP.
     */
    public final Outbox[] shards;
    /**
     * Equal to workers - 1 and applied with &, e.g. 4 workers give mask 3, so any value & 3 lands
     * in 0..3.
     */
    public final int shardMask;
    public boolean encrypted;
    private SelectorThread handler;
    /**
     * Per-stream argument sets, 256 of them, chosen by the low byte of a session's stream id;
     * SlotsUpdate messages replace entries.
     */
    private final StreamArgs[] slots;
    /**
     * Tail of the response chain: each Response fills it and swaps in a fresh settable, and submit
     * builds its handler from whatever tail is current.
     */
    private Settable<Response> pending;
    public TransportListener callbacks = NoOpListener.instance;
    private NodeProvider strategySource = new SelfConnection();
    final boolean direct;
    /**
     * Loop time in nanoseconds, set at the start of each pass and again before timers run;
     * LoopClock and shard selection read it instead of the live clock.
     */
    public long lastTick = System.nanoTime();
    public StatsBatch stats;
    /**
     * Bucket index of the last pass; a change triggers publishStats, and the initial -1 differs
     * from any non-negative bucket.
     */
    private int currentBucket;
    /**
     * Changed only on the loop, by a Flag message whose state differs from it.
     */
    public boolean active;
    final int bufferSize;

    public ChannelEventLoop(Executor srv, ClientConfigBuilder cfg) {
        super(srv);

        filter = new RecentLongs();
        readWheel = new LoopClock(Defaults.idleTimeoutNanos);
        writeWheel = new LoopClock(Defaults.reconnectDelayNanos);
        connectors = new ArrayList<UdpAgent>();
        observers = new ArrayList<UdpReceiver>();
        outbox = new ObjectBuffer();
        stats = new StatsBatch();
        currentBucket = -1;
        pending = ChainUtil.newSettable();
        active = true;
        direct = cfg.debug;
        bufferSize = cfg.maxConnections;
        int workers = cfg.threads;
        slots = new StreamArgs[0x100];
        // Arrays.fill stores one shared default StreamArgs instance in all 256 slots, not separate
        // copies.
        Arrays.fill(
            slots, new StreamArgs.Builder().build()
        );
        shards = new Outbox[workers];
        Arrays.fill(shards, Outbox.NO_OP);
        shardMask = workers - 1;

        // the shard count must be a power of two for the mask to work
        assert (workers & shardMask) == 0;
    }

    public void setHandler(SelectorThread n) {
        handler = n;
    }

    public void setCallbacks(TransportListener f) {
        callbacks = f;
    }

    public void setStrategySource(NodeProvider x) {
        strategySource = x;
    }

    /**
     * Chains the translators onto the current pending settable; ResponseHandler then puts each
     * value the chain yields back onto the event queue.
     */
    public void submit(Translator[] chain) {
        ChainedHandler.create(pending, chain, executor).subscribe(new ResponseHandler());
    }

    /**
     * Only queues the request; the loop applies it in handleMessage, so active changes on the loop
     * thread and a request matching the current state has no effect.
     */
    public void setActive(boolean state) {
        Packets.Flag f = new Packets.Flag();
        f.active = state;
        eventQueue.offer(f);
    }

    public StreamArgs slotFor(StreamChannel session) {
        // Keeps the low 8 bits of the stream id, e.g. streamId 0x1FF gives index 0xFF (255).
        int i = (int) session.streamId & 0xFF;
        return slots[i];
    }

    @Override
    public void run() {
        assert Thread.currentThread() == this;
        SelectorThread net = handler;

        try {
            while (running) {

                lastTick = System.nanoTime();
                // Stats are published when the time bucket changes, not on every pass.
                int b = NanoBits.bucketIndex(lastTick);

                if (currentBucket != b) {
                    currentBucket = b;
                    publishStats();
                }

                drainInbox();
                tickTimers();

                // Outbox contents from this pass go to the selector as one array, and only when a
                // handler is set.
                Object[] pending = outbox.drain();
                if (pending != null && net != null) {
                    net.enqueue(pending);
                }

                for (Outbox out : shards) {
                    out.drain();
                }
            }
        } catch (Throwable cause) {
            running = false;
            onError(cause);
        }
    }

    private void publishStats() {
        // The session count is stored in sentFrames before the batch goes to taskRunner. A fresh
        // batch then replaces it, so the loop no longer touches the one being reported.
        stats.sentFrames = sessions.size();
        taskRunner.execute(stats);
        stats = new StatsBatch();
    }

    /**
     * Clearing running ends the loop after its current pass. The queued object, the selector
     * wake-up and the connector wakes prompt any threads that may be blocked.
     */
    public void shutdown() {
        running = false;
        eventQueue.offer(Defaults.emptyObjects);

        SelectorThread net = handler;
        if (net != null) {
            net.wakeUp();
        }

        for (UdpAgent connector : connectors) {
            connector.wake();
        }
    }

    @Override
    public void onError(Throwable cause) {
        ErrorTask e = new ErrorTask();
        e.error = cause;
        taskRunner.execute(e);
    }

    private void drainInbox() throws InterruptedException {

        // Waits with a timeout of 100 for the first message so an idle loop still returns to run
        // timers, then takes the rest without waiting.
        Object req = queue.poll(100L);

        while (req != null) {

            // An Object[] carries several messages, and handling stops at the first null, e.g. [a,
            // b, null, c] handles only a and b.
            if (req instanceof Object[]) {
                Object[] b = (Object[]) req;

                int i = 0;

                while (i < b.length) {
                    Object n = b[i];
                    if (n == null) {
                        break;
                    } else {
                        handleMessage(n);
                    }
                    i += 1;
                }

                // Clears the handled entries so the array keeps no references to processed
                // messages.
                Arrays.fill(b, 0, i, null);

            } else {
                handleMessage(req);
            }

            req = queue.poll();
        }
    }

    private void tickTimers() {
        // Refreshed here because the wheels read lastTick through LoopClock when judging which
        // tasks are due.
        lastTick = System.nanoTime();
        readWheel.runDue();
        writeWheel.runDue();
    }

    /**
     * Dispatches on the message's runtime class; an unknown class trips the final assert.
     */
    private void handleMessage(Object msg) {

        if (msg instanceof Packets.Delivery) {
            Packets.Delivery p = (Packets.Delivery) msg;
            StreamChannel session = p.channel;
            session.isAcceptable(p);
            session.onIdle();
        } else if (msg instanceof Packets.Ack) {
            Packets.Ack ack = (Packets.Ack) msg;
            StreamChannel session = ack.channel;
            session.onAck(ack);
            session.onIdle();
        } else if (msg instanceof Events.PacketBatch) {
            // The shard comes from the low bits of lastTick, e.g. mask 3 and lastTick ending in
            // binary 10 gives shard 2. The batch is also queued for the selector side.
            int i = (int) lastTick & shardMask;
            shards[i].enqueue(msg);
            outbox.add(msg);
        } else if (msg instanceof Response) {
            Response req = (Response) msg;
            // Java evaluates the receiver before the argument, so the old settable receives the
            // response plus a link to the new one, and pending then holds that new tail.
            pending.set(req, pending = ChainUtil.newSettable());
        } else if (msg instanceof Result) {

            Result res = (Result) msg;

            // Retryable results go to a shard picked the same way as packet batches, and cancelled
            // ones go to the selector side.
            if (res.isRetryable()) {
                int i = (int) lastTick & shardMask;
                shards[i].enqueue(msg);
            } else if (res.isCancelled()) {
                outbox.add(msg);
            } else {
                assert false;
            }

        } else if (msg instanceof Events.SessionEvent) {
            StreamChannel session = ((Events.SessionEvent) msg).session;
            session.onReady();
            session.onIdle();
        } else if (msg instanceof Packets.Flags) {
            Packets.Flags n = (Packets.Flags) msg;
            StreamChannel session = n.channel;
            session.onControl(n);
            session.onIdle();
        } else if (msg instanceof Packets.Binding) {
            Packets.Binding b = (Packets.Binding) msg;
            StreamChannel session = b.channel;
            // A binding packet that the session rejects closes the session.
            if (!session.isAcceptable(b.packet)) {
                disconnect(session);
            }
        } else if (msg instanceof Events.SessionClose) {
            StreamChannel session = ((Events.SessionClose) msg).session;
            disconnect(session);
        } else if (msg instanceof Packets.Timestamp) {
            handleAccept((Packets.Timestamp) msg);
        } else if (msg instanceof Events.ConnectRequest) {
            handleConnect((Events.ConnectRequest) msg);
        } else if (msg instanceof Events.SessionFlags) {
            Events.SessionFlags fs = (Events.SessionFlags) msg;
            StreamChannel session = fs.session;
            // Each reset drops one flow, and once neither remains the session leaves the table,
            // which completes a deferred disconnect.
            if (fs.resetInput) {
                session.transportFlow = null;
            }
            if (fs.resetOutput) {
                session.flowControl = null;
            }

            if (session.transportFlow == null && session.flowControl == null) {
                removeSession(session);
            }
        } else if (msg instanceof Packets.Flag) {

            Packets.Flag f = (Packets.Flag) msg;

            boolean state = f.active;
            // XOR is true only when the requested state differs, so a repeated request is ignored.
            if (active ^ state) {
                active = state;
                // The change goes to the selector side and every shard, and turning on also pumps
                // each session.
                outbox.add(f);
                for (Outbox out : shards) {
                    out.enqueue(f);
                }

                if (state) {
                    for (StreamChannel session : sessions.v_()) {
                        session.pump();
                    }
                }
            }

        } else if (msg instanceof Events.SlotsUpdate) {
            StreamArgs[] a = ((Events.SlotsUpdate) msg).slots;
            // Copies at most 256 entries, and null entries keep the current slot, e.g. [x, null]
            // replaces only slot 0.
            int l = Math.min(a.length, slots.length);
            for (int i = 0; i < l; i++) {
                StreamArgs n = a[i];
                if (n != null) {
                    slots[i] = n;
                }
            }
        } else {
            assert false;
        }

    }

    /**
     * The closed flag makes this run once per session. It schedules a SessionTask, sends a
     * SessionClose to each flow still attached (transportFlow through the outbox, flowControl to
     * the session's shard), and otherwise defers removal to the SessionFlags resets.
     */
    private void disconnect(StreamChannel session) {

        if (session.closed) {
            return;
        }

        session.closed = true;

        SessionTask disconnected = new SessionTask();
        disconnected.session = session;
        taskRunner.execute(disconnected);

        Events.SessionClose c = new Events.SessionClose();
        c.session = session;

        // the session is removed right away only when no flow still holds it
        boolean detach = true;

        if (session.transportFlow != null) {
            outbox.add(c);
            detach = false;
        }

        if (session.flowControl != null) {
            shards[session.groupId].enqueue(c);
            detach = false;
        }

        if (detach) {
            removeSession(session);
        }

    }

    /**
     * Offers the id to filter, first sized from the remaining session count, then runs the
     * session's due timer work. Each call adds one to stats.sentBytes.
     */
    private void removeSession(StreamChannel session) {
        long id = session.streamId;
        sessions.c_(id);
        filter.reserve(sessions.size());
        filter.offer(id);
        session.checkTimers();
        session.checkTask.runDue();
        session.releaseTask.runDue();
        ++stats.sentBytes;
    }

    /**
     * The message's timestamp field serves as the session id. A new session gets a null strategy,
     * so ConnectTask asks strategySource for its listener. A SendRequest then gets a Peer as
     * transportFlow and goes to the outbox, while a Frames.Request gets a Channel2 as flowControl,
     * reset to the request cursor, and goes to the session's shard.
     */
    private void handleAccept(Packets.Timestamp msg) {
        long id = msg.timestamp;
        StreamChannel session = sessions.b(id);

        if (session == null) {

            // recently removed sessions are not recreated
            if (filter.contains(id)) {
                // Marked handled and passed on unchanged, with no session. A request goes to a
                // shard chosen by bucketOf because no groupId exists.
                msg.handled = true;
                if (msg instanceof MessageTypes.SendRequest) {
                    outbox.add(msg);
                } else {
                    if (msg instanceof Frames.Request) {
                        int idx = bucketOf(id);
                        shards[idx].enqueue(msg);
                    }
                }
                return;
            }

            ++stats.receivedFrames;
            session = new StreamChannel(this, id);
            sessions.a(id, session);
            taskRunner.execute(new ConnectTask(session, null));
        }

        if (msg instanceof MessageTypes.SendRequest) {

            if (session.transportFlow == null) {
                Peer s = new Peer(session, handler, null);
                ((MessageTypes.SendRequest) msg).target = s;
                session.transportFlow = s;
            } else {
                assert false;
            }

            outbox.add(msg);
        } else if (msg instanceof Frames.Request) {

            Outbox shard = shards[session.groupId];

            if (session.flowControl == null) {
                Frames.Request req = (Frames.Request) msg;
                Channel2 s = new Channel2(session, shard.agent, null, slotFor(session));
                req.channel = s;
                session.flowControl = s;
                s.sendReset(req.cursor);
            } else {
                assert false;
            }

            shard.enqueue(msg);
        }
    }

    /**
     * Returns early when sessions.b_(id) is true. The listener is msg.strategy or NoOpConnection,
     * never null, so ConnectTask skips strategySource. A selector flow is made only with a handler
     * and a remoteAddress or localAddress; a shard flow only when encrypted with a proxyAddress or
     * localAddress.
     */
    private void handleConnect(Events.ConnectRequest msg) {

        long id = msg.sessionId;

        if (sessions.b_(id)) {
            return;
        }

        ++stats.receivedFrames;

        Connection2 listener = firstNonNull(msg.strategy, NoOpConnection.instance);
        StreamChannel session = new StreamChannel(this, id);
        session.listener = listener;
        sessions.a(id, session);
        taskRunner.execute(new ConnectTask(session, listener));

        SocketAddress dst = firstNonNull(msg.remoteAddress, msg.localAddress);
        SelectorThread h = handler;

        if (h != null && dst != null) {
            Peer r = new Peer(session, h, dst);
            MessageTypes.RouteRef m = new MessageTypes.RouteRef();
            m.route = r;
            session.transportFlow = r;
            outbox.add(m);
        }

        SocketAddress proxy = firstNonNull(msg.proxyAddress, msg.localAddress);

        if (encrypted && proxy != null) {
            Outbox shard = shards[session.groupId];
            Channel2 s = new Channel2(
                session, shard.agent, Ipv4Endpoint.fromSocketAddress(proxy), slotFor(session));

            Frames.ChannelHolder t = new Frames.ChannelHolder();
            t.channel = s;
            session.flowControl = s;
            shard.enqueue(t);
        }
    }

    /**
     * Queues the close so it reaches disconnect on the loop thread.
     */
    public void requestClose(StreamChannel session) {
        Events.SessionClose req = new Events.SessionClose();
        req.session = session;
        eventQueue.offer(req);
    }

    private int bucketOf(long sessionId) {
        // Uses the high 32 bits of the id, e.g. id 0x0000000500000000 with mask 3 gives 5 & 3 = 1.
        return (int) (sessionId >>> 32) & shardMask;
    }

    private static <T> T firstNonNull(T a, T b) {
        return a == null ? b : a;
    }

    /**
     * Timer wheel clocked by lastTick, so all timers in one pass see the same time.
     */
    private final class LoopClock extends TaskScheduler {

        public LoopClock(long dt) {
            super(dt);
        }

        @Override
        protected long currentTime() {
            return lastTick;
        }

    }

    /**
     * Runs on taskRunner after being swapped out and passes itself to callbacks.onStats.
     */
    class StatsBatch extends TransferStats implements Runnable {
        @Override
        public void run() {
            callbacks.onStats(this);
        }
    }

    /**
     * Scheduled by disconnect; calls onOpen on the session's listener.
     */
    private class SessionTask implements Runnable {

        StreamChannel session;

        @Override
        public void run() {
            session.listener.onOpen();
        }

    }

    private class ErrorTask implements Runnable {

        Throwable error;

        @Override
        public void run() {
            callbacks.onError(error);
        }

    }

    /**
     * With a null strategy, the listener comes from strategySource and is stored on the session
     * before onSession is called.
     */
    private class ConnectTask implements Runnable {

        StreamChannel session;
        Connection2 strategy;

        public ConnectTask(StreamChannel session, Connection2 strategy) {
            this.session = session;
            this.strategy = strategy;
        }

        @Override
        public void run() {
            Connection2 l = strategy;
            if (l == null) {
                l = strategySource.getNode();
                session.listener = l;
            }
            l.onSession(session);
        }

    }

    /**
     * Offers each link's value to the event queue, then subscribes to the next link, so it follows
     * the chain one link at a time.
     */
    private class ResponseHandler implements Handler2<Object> {

        @Override
        public void accept(Subscribable<Object> s, Link<Object> n) {
            eventQueue.offer(n.getValue());
            n.getNext().subscribe(this);
        }

    }
}
