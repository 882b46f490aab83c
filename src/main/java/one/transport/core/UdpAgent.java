/*
 * Runs one I/O thread per socket that drains batches of messages from a single-consumer inbox,
 * updates per-stream Channel2 state, and writes datagrams through one reused 1500-byte buffer.
 * Other threads post work through sendQueue, and the agent hands results back by collecting them
 * in outgoing and offering each drained batch to the engine dispatcher once per loop pass. Each
 * pass handles all queued messages, then tick() runs the flush timer, starts pending connections,
 * sends acks for channels in peers, resends overdue syncs and runs the resend timer. Packets for
 * an unknown stream id wait in pendingPackets until a Frames.Request reply registers or cancels
 * the channel.
 */
package one.transport.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.primitive.map.LongMap;
import lib.primitive.map.hash.LongHashMap;
import one.transport.concurrent.Sink;
import one.transport.concurrent.TimedChannel;
import one.transport.datagram.DatagramEndpoint;
import one.transport.datagram.SocketConfig;
import one.transport.core.packet.Ack;
import one.transport.core.packet.Addressed;
import one.transport.core.packet.Beacon;
import one.transport.core.packet.BytePacket;
import one.transport.core.packet.DataPacket;
import one.transport.core.packet.ExtendedPacket;
import one.transport.core.packet.ListPacket;
import one.transport.core.packet.RequestPacket;
import one.transport.core.packet.TrailerBase;
import one.transport.core.packet.TrailerPacket;
import one.transport.collect.ObjectBuffer;
import one.transport.core.util.queue.EventSink;
import one.transport.c.m.c.BinaryHeap;
import one.transport.c.m.c.IntrusiveList;
import one.transport.c.m.c.TaskScheduler;

/**
 * I/O worker thread that owns a datagram socket.
 */
class UdpAgent extends Thread {

    /**
     * Stream id to registered channel; filled when a Frames.Request reply or a
     * Frames.ChannelHolder arrives, and cleared per id by Events.SessionClose.
     */
    private final LongMap<Channel2> channels = new LongHashMap<>();
    /**
     * Packets for ids not yet in channels, kept per id in arrival order; an existing list means a
     * Frames.Request for that id is already outstanding, so only the first packet triggers one.
     */
    private final LongMap<List<Object>> pendingPackets = new LongHashMap<>();
    /**
     * Both schedulers read their clock from lastNanos through TimedEntry, so they only advance as
     * the loop refreshes lastNanos.
     */
    public final TaskScheduler resendTimer = new TimedEntry(Defaults.refreshIntervalNanos);
    public final TaskScheduler flushTimer = new TimedEntry(Defaults.keepAliveNanos);
    /**
     * Channels with ack state to flush; sendPending walks it each tick and unlinks those with
     * nothing to send, and while it is non-empty run() drains with take() instead of waiting in
     * poll(200L).
     */
    public final PeerList peers = new PeerList();
    /**
     * Channel states ordered by due time in nanoseconds; resendOverdue polls the due ones and
     * re-adds them with a backed-off time.
     */
    private final BinaryHeap<Channel2.StateFrame> resendQueue = new BinaryHeap<>();
    public final DatagramEndpoint socket;
    /**
     * The one datagram buffer: every send clears the view, writes a packet from position 0 and
     * sends position() bytes, so two writes must never overlap.
     */
    private final byte[] sendBuffer = new byte[1500];
    private final ByteBuffer sendBufferView = ByteBuffer.wrap(sendBuffer);
    /**
     * Cached clock refreshed several times per pass; timers, resend deadlines and trace timestamps
     * all use it.
     */
    public long lastNanos;
    /**
     * Counters for the current time bucket; published to engine.runner and replaced when the
     * bucket changes.
     */
    public FlushTask flushTask;
    /**
     * Starts at -1 so the first pass always publishes a FlushTask.
     */
    private int lastSlot;
    /**
     * Trace headers, filled only for channels whose traced flag is set.
     */
    public final EventSink<ProtocolConstants.Header> events =
            ProtocolConstants.headerPool.create();
    /**
     * Results for the engine, drained into engine.dispatcher once at the end of each pass.
     */
    public final ObjectBuffer outgoing;
    /**
     * Channels waiting for an initial ListPacket; connectPending sends each once on the next tick
     * and empties the list.
     */
    public final List<Channel2> pendingConnections;
    public final ChannelEventLoop engine;
    private final TimedChannel<Object[]> inbox;
    public final Sink<Object[]> sendQueue;
    /**
     * These three packet objects are reused and refilled in place for every send, so they must not
     * be held past one send.
     */
    private final BytePacket dataPacket;
    private final ExtendedPacket ackPacket;
    private final ListPacket controlPacket;
    /**
     * Set by Packets.Flag; while false, FrameBuilder payloads are not sent and resendOverdue is
     * skipped.
     */
    private boolean running = true;

    public UdpAgent(ChannelEventLoop engine, InetSocketAddress address, Span config) throws SocketException {
        this(new AgentParams(engine, address, config));
    }

    public UdpAgent(AgentParams p) throws SocketException {
        super("ut2-udp-agent");
        this.lastSlot = -1;
        this.outgoing = new ObjectBuffer();
        this.pendingConnections = new ArrayList<>();
        this.flushTask = new FlushTask();
        this.dataPacket = new BytePacket();
        this.ackPacket = new ExtendedPacket();
        this.controlPacket = new ListPacket();
        this.lastNanos = System.nanoTime();
        // A non-daemon thread keeps the JVM alive until run() returns.
        this.setDaemon(false);
        this.engine = p.engine;
        this.inbox = p.queue;
        // The sink feeds the same queue run() drains, so anything offered here is handled on this
        // thread.
        this.sendQueue = inbox.sink();
        SocketConfig cfg = new SocketConfig();
        cfg.timeout = 300;
        // Send and receive buffer sizes come from the Span's start and end.
        cfg.sendBufferSize = p.config.start;
        cfg.receiveBufferSize = p.config.end;
        this.socket = Providers.socketOpener.open(p.address, cfg);
    }

    public InetSocketAddress localAddress() {
        // Always reports the loopback address with the socket's port, not the address it was
        // opened on.
        return new InetSocketAddress("127.0.0.1", socket.port());
    }

    /**
     * Posts the wake-up batch to this agent's queue.
     */
    public void wakeUp() {
        // Offers the shared Defaults.wakeupBatch array to the inbox so a waiting poll returns.
        sendQueue.offer(Defaults.wakeupBatch);
    }

    @Override
    public void run() {
        try {
            this.lastNanos = System.nanoTime();
            while (engine.running) {
                // Deadline for the end-of-pass spin: in direct mode with peers, each pass lasts at
                // least GlobalCounter.value nanoseconds from the lastNanos it started with.
                long tickStart = this.lastNanos + GlobalCounter.value;
                int time = NanoBits.bucketIndex(this.lastNanos);
                // When the bucket index changes, the gathered counters plus current channel and
                // pending counts go to engine.runner, and a fresh FlushTask takes over so the
                // published one is no longer written by this thread.
                if (this.lastSlot != time) {
                    flushTask.channelCount = channels.size();
                    flushTask.pendingCount = pendingPackets.size();
                    engine.runner.execute(flushTask);
                    flushTask = new FlushTask();
                    this.lastSlot = time;
                }
                Object[] messages;
                // With active peers the loop must not stall, so it uses take(); otherwise it waits
                // in poll(200L) for work.
                if (!peers.isEmpty()) {
                    messages = inbox.take();
                } else {
                    messages = inbox.poll(200L);
                }
                this.lastNanos = System.nanoTime();
                if (messages != null) {
                    // Each batch is read up to its first null entry, the handled entries are
                    // nulled so the array holds no references, and take() is called again until it
                    // returns null; a batch [a, b, null, c] handles a and b only.
                    do {
                        int i = 0;
                        while (i < messages.length) {
                            Object msg = messages[i];
                            if (msg == null) {
                                break;
                            }
                            handleMessage(msg);
                            i++;
                        }
                        Arrays.fill(messages, 0, i, null);
                        messages = inbox.take();
                    } while (messages != null);
                }
                this.lastNanos = System.nanoTime();
                // Runs only after the inbox is empty, so timers and sends see every state change
                // from this pass.
                tick();
                Object[] batch = outgoing.drain();
                if (batch != null) {
                    engine.dispatcher.offer(batch);
                }
                // Spins on System.nanoTime() until tickStart; the difference compare stays correct
                // even if nanoTime wraps.
                if (engine.direct && !peers.isEmpty()) {
                    while ((this.lastNanos = System.nanoTime()) - tickStart < 0) {
                    }
                } else {
                    this.lastNanos = System.nanoTime();
                }
            }
        } catch (Throwable t) {
            // Any throwable stops the engine and is reported; if reporting itself throws, the
            // socket is closed before that throwable escapes, otherwise it is closed after the
            // loop.
            try {
                engine.running = false;
                engine.onError(t);
            } catch (Throwable e) {
                socket.close();
                throw e;
            }
        }
        socket.close();
    }

    /**
     * Dispatches one inbox message by runtime type: it updates channel state, buffers it, sends a
     * datagram, or queues a reply in outgoing.
     */
    private void handleMessage(Object msg) {
        if (msg instanceof Addressed) {
            Addressed addressed = (Addressed) msg;
            long id = addressed.getId();
            Channel2 ch = channels.get(id);
            if (ch != null) {
                handleChannelMessage(ch, msg);
            } else {
                // First packet for an unknown id creates the buffer and asks the engine for the
                // channel with a Frames.Request aimed at the packet's sender; three packets for id
                // 7 before the reply give one Request and a list of three.
                List<Object> buf = pendingPackets.get(id);
                if (buf == null) {
                    buf = new ArrayList<>(4);
                    pendingPackets.put(id, buf);
                    Frames.Request rq = new Frames.Request(id);
                    rq.cursor = addressed.getSender();
                    outgoing.add(rq);
                }
                buf.add(msg);
            }
        } else if (msg instanceof Frames.ChannelFrame) {
            Frames.ChannelFrame cmd = (Frames.ChannelFrame) msg;
            cmd.channel.accept(cmd);
        } else if (msg instanceof Packets.Offset) {
            // Forwarded to the stream's flow-control channel, and dropped when the stream has
            // none.
            Packets.Offset info = (Packets.Offset) msg;
            Channel2 fc = info.stream.flowControl;
            if (fc != null) {
                fc.handleGroup(info);
            }
        } else if (msg instanceof Events.PacketBatch) {
            Events.PacketBatch batch = (Events.PacketBatch) msg;
            // The same header is rewritten for each host, since sendQuiet leaves the buffer
            // position at the end; hosts with udpPort 0 or less are skipped.
            for (HostAddress addr : batch.items) {
                if (addr.udpPort > 0) {
                    ((Buffer) this.sendBufferView).clear();
                    StatusLine.writeTo(batch.header, this.sendBufferView);
                    sendQuiet(Ipv4Endpoint.fromSocketAddress(addr.getUdpSocketAddress()));
                }
            }
        } else if (msg instanceof Result.FailureResult) {
            // The failure status is sent back to the endpoint stored as the stream response's
            // payload.
            Result.FailureResult failure = (Result.FailureResult) msg;
            ((Buffer) sendBufferView).clear();
            StatusLine.writeTo(failure, sendBufferView);
            sendQuiet(failure.streamResponse.payload);
        } else if (msg instanceof Packets.Binding) {
            // Sends the bound request on the route of the stream's flow-control channel.
            Packets.Binding bind = (Packets.Binding) msg;
            sendDatagram(bind.stream.flowControl, bind.request);
        } else if (!(msg instanceof TrailerPacket)) {
            // trailer packets are ignored by the agent
            if (msg instanceof FrameBuilder) {
                // Each payload goes out as its own datagram to the channel's route, only when the
                // channel is registered, scheduled and running; an IOException ends the loop, so
                // with four payloads and a failure on the third, written grows by 2.
                FrameBuilder frame = (FrameBuilder) msg;
                long seq = frame.sequence;
                Channel2 ch = channels.get(seq);
                if (ch != null && ch.scheduled && running) {
                    TrailerBase[] payloads = frame.payloads;
                    Ipv4Endpoint addr = ch.route;
                    int count = 0;
                    try {
                        for (TrailerBase pl : payloads) {
                            ((Buffer) sendBufferView).clear();
                            TrailerBase.write(sendBufferView, seq, pl);
                            sendBytes(addr);
                            count++;
                        }
                    } catch (IOException ignored) {
                    }
                    flushTask.written += count;
                }
            } else if (msg instanceof FrameEncoder) {
                // Hands the encoder's results to the channel's sender; unknown ids are dropped.
                FrameEncoder encoder = (FrameEncoder) msg;
                long seq = encoder.sequence;
                Channel2 ch = channels.get(seq);
                if (ch != null) {
                    ch.sender.accept(encoder.results);
                }
            } else if (msg instanceof Events.SessionClose) {
                Events.SessionClose cmd = (Events.SessionClose) msg;
                StreamChannel session = cmd.session;
                // Removing the channel first means later packets for this id take the pending path
                // and trigger a new Frames.Request.
                Channel2 ch = channels.remove(session.streamId);
                if (!assertionsOff && ch != session.flowControl) {
                    throw new AssertionError();
                }
                ch.reset();
                // The session is told its output was reset. The peer then gets a
                // Defaults.beaconTag-tagged datagram, which UdpReceiver reads as a Beacon.
                Events.SessionFlags evt = new Events.SessionFlags();
                evt.session = session;
                evt.resetOutput = true;
                outgoing.add(evt);
                sendWithId(ch.route, session.streamId);
            } else if (msg instanceof RequestPacket) {
                // Wraps the request with the channel's stream context for the engine; unknown ids
                // are dropped.
                RequestPacket request = (RequestPacket) msg;
                Channel2 ch = channels.get(request.id);
                if (ch != null) {
                    Packets.Binding rq = new Packets.Binding();
                    rq.stream = ch.context;
                    rq.request = request;
                    outgoing.add(rq);
                }
            } else if (msg instanceof Beacon) {
                // A beacon from the peer asks the engine, via outgoing, to close the matching
                // session.
                Beacon beacon = (Beacon) msg;
                Channel2 ch = channels.get(beacon.id);
                if (ch != null) {
                    Events.SessionClose close = new Events.SessionClose();
                    close.session = ch.context;
                    outgoing.add(close);
                }
            } else if (msg instanceof Ack) {
                Ack ack = (Ack) msg;
                // An ack activates the channel; a channel with no route adopts the ack's sender as
                // its route and answers it with an ack-tagged datagram.
                Channel2 ch = channels.get(ack.id);
                if (ch != null) {
                    ch.activate();
                    if (ch.routeless) {
                        ch.switchRoute(ack.sender);
                        sendClose(ch);
                    }
                }
            } else if (msg instanceof Frames.Request) {
                Frames.Request cmd = (Frames.Request) msg;
                // The engine's reply to an earlier Frames.Request: cancelled ids get a beacon back
                // at the stored cursor, otherwise the channel is registered on that route,
                // announced, and fed the buffered packets in arrival order.
                List<Object> queue = pendingPackets.remove(cmd.id);
                if (!assertionsOff && (cmd.channel != null) == cmd.cancelled) {
                    throw new AssertionError();
                }
                if (cmd.cancelled) {
                    sendWithId(cmd.cursor, cmd.id);
                } else {
                    Channel2 ch = cmd.channel;
                    ch.switchRoute(cmd.cursor);
                    channels.put(cmd.id, ch);
                    sendStatus(ch);
                    for (Object pending : queue) {
                        handleChannelMessage(ch, pending);
                    }
                    queue.clear();
                }
            } else if (msg instanceof Frames.ChannelHolder) {
                // Registers a channel created elsewhere under its session's stream id and
                // announces it.
                Channel2 ch = ((Frames.ChannelHolder) msg).channel;
                StreamChannel session = ch.context;
                channels.put(session.streamId, ch);
                sendStatus(ch);
            } else if (msg instanceof Packets.Flag) {
                running = ((Packets.Flag) msg).enabled;
            } else if (!assertionsOff) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Tells the engine the channel is open, with its current scheduled flag.
     */
    public void sendStatus(Channel2 ch) {
        Packets.Flags status = new Packets.Flags();
        status.stream = ch.context;
        status.scheduled = ch.scheduled;
        status.open = true;
        outgoing.add(status);
    }

    /**
     * Routes a packet for a registered channel to its data, sync or state handler by packet type.
     */
    private void handleChannelMessage(Channel2 ch, Object msg) {
        if (msg instanceof ExtendedPacket) {
            ch.handleData((ExtendedPacket) msg);
        } else if (msg instanceof BytePacket) {
            ch.handleSync((BytePacket) msg);
        } else if (msg instanceof ListPacket) {
            ch.handleState((ListPacket) msg);
        } else {
            if (!assertionsOff) {
                throw new AssertionError();
            }
        }
    }

    private void tick() {
        // Order: flush timer, initial connections, acks, resends (only while running), resend
        // timer; an IOException in sendPending skips the rest of it and resendOverdue for this
        // tick, but the resend timer still runs.
        flushTimer.runDue();
        connectPending();
        try {
            sendPending();
            if (running) {
                resendOverdue();
            }
        } catch (IOException e) {
        }
        resendTimer.runDue();
    }

    public void sendFrame(Channel2 ch) {
        // Queues an urgent ack carrying the receiver's lastAcked for the engine.
        ReceiveBuffer chan = ch.receiver;
        Packets.Ack response = new Packets.Ack();
        response.stream = ch.context;
        response.ackNumber = chan.lastAcked;
        response.urgent = true;
        outgoing.add(response);
    }

    private void sendPending() throws IOException {
        long time = this.lastNanos;
        ExtendedPacket pkt = this.ackPacket;
        // For each peer the receiver fills the shared ackPacket and is reset whether or not
        // anything was filled.
        for (Channel2.PingFrame ref : peers) {
            Channel2 ch = ref.owner;
            ((Buffer) this.sendBufferView).clear();
            ReceiveBuffer chan = ch.receiver;
            boolean has = chan.fillPacket(pkt);
            chan.onReset();
            if (has) {
                if (ch.traced) {
                    ProtocolConstants.Header ev = new ProtocolConstants.Header();
                    ev.streamId = time;
                    ev.ackNumber = pkt.id;
                    ev.endStream = true;
                    ev.hasPadding = true;
                    ev.length = pkt.length;
                    ev.priority = pkt.epoch;
                    ev.weight = pkt.weight;
                    ev.dependency = pkt.dependency;
                    events.offer(ev);
                }
                sendNetPacket(pkt, ch.route);
                flushTask.sent++;
                switch (pkt.kind) {
                    // Only kinds 0 to 3 have their own counter; any other kind is counted in sent
                    // alone.
                    case 0:
                        flushTask.type0++;
                        break;
                    case 1:
                        flushTask.type1++;
                        break;
                    case 2:
                        flushTask.type2++;
                        break;
                    case 3:
                        flushTask.type3++;
                        break;
                }
                ch.deactivate();
            } else {
                // Nothing to ack: the state is armed for a resend check Defaults.tickNanos from
                // now with retry count 0, the ping entry is stamped with a reconnect time, and the
                // channel leaves the peer list.
                Channel2.StateFrame ps = ch.stateFrame;
                ps.flags = 0;
                resendQueue.add(ps, Defaults.tickNanos + time);
                ref.timestamp = Defaults.reconnectDelayNanos + time;
                ref.unlink();
            }
        }
    }

    private void resendOverdue() throws IOException {
        long time = this.lastNanos;
        BytePacket req = this.dataPacket;
        while (true) {
            // Handles every state due by lastNanos; states whose receiver is empty are not
            // re-added and so drop out of the queue.
            Channel2.StateFrame ps = resendQueue.poll(time);
            if (ps == null) {
                return;
            }
            Channel2 ch = ps.owner2;
            ReceiveBuffer chan = ch.receiver;
            if (chan.isEmpty()) {
                continue;
            }
            byte flags = ps.flags;
            // flags counts retries and stops at 127 so the byte never wraps negative.
            if (flags < Byte.MAX_VALUE) {
                ps.flags = (byte) (flags + 1);
            }
            // Linear backoff capped at requestTimeoutNanos: on a third retry flags is 2, so the
            // next check is min(requestTimeout, 3 × shortTimeout) away.
            long delay = Defaults.shortTimeoutNanos * (flags + 1);
            long rto = Math.min(Defaults.requestTimeoutNanos, delay);
            resendQueue.add(ps, rto + time);
            // Unscheduled channels keep their resend slot but send nothing.
            if (!ch.scheduled) {
                continue;
            }
            chan.fillSync(req);
            // retries carries the count before this increment, so the first resend goes out with
            // 0.
            req.retries = flags;
            ((Buffer) this.sendBufferView).clear();
            BytePacket.write(req, this.sendBufferView);
            if (ch.traced) {
                ProtocolConstants.Header ev = new ProtocolConstants.Header();
                ev.streamId = time;
                ev.ackNumber = req.id;
                ev.endStream = true;
                ev.hasPriority = true;
                ev.priority = req.count;
                ev.type = req.retries;
                events.offer(ev);
            }
            sendBytes(ch.route);
            flushTask.resent++;
            // Only on the first resend, and if the stream's slot is active, the missing range is
            // rebuilt off-thread by a FrameBuilder whose sink is this agent's sendQueue; 40 frames
            // give 2 payload slots, since frames.length / 16 is integer division.
            if (flags == 0 && engine.slotFor(ch.context).active) {
                DataPacket[] frames = chan.collectRange();
                if (frames != null) {
                    FrameBuilder task = new FrameBuilder(ch.context.streamId, sendQueue);
                    task.frames = frames;
                    task.payloads = new TrailerBase[frames.length / 16];
                    engine.executor.execute(task);
                }
            }
            ch.deactivate();
        }
    }

    private void connectPending() {
        // Each pending channel gets one initial attempt with init true, whatever the outcome.
        for (Channel2 ch : pendingConnections) {
            sendNow(ch, ch.route, true);
        }
        pendingConnections.clear();
    }

    public void send(Channel2 ch, Ipv4Endpoint address) {
        // Non-initial send to an explicit address instead of the channel's stored route.
        sendNow(ch, address, false);
    }

    private void sendNow(Channel2 ch, Ipv4Endpoint address, boolean init) {
        ListPacket reset = this.controlPacket;
        // The sender fills the shared controlPacket and returns whether there is something to
        // send; the channel is deactivated only if the datagram went out without an IOException.
        if (ch.sender.accept(reset, init)) {
            ((Buffer) this.sendBufferView).clear();
            ListPacket.write(reset, this.sendBufferView);
            if (ch.traced) {
                ProtocolConstants.Header ev = new ProtocolConstants.Header();
                ev.streamId = this.lastNanos;
                ev.ackNumber = reset.id;
                ev.endStream = true;
                ev.isReset = true;
                ev.priority = reset.count;
                ev.length = reset.total;
                events.offer(ev);
            }
            boolean sent = true;
            try {
                sendBytes(address);
            } catch (IOException e) {
                sent = false;
            }
            if (sent) {
                ch.deactivate();
            }
        }
    }

    public void sendClose(Channel2 ch) {
        ((Buffer) this.sendBufferView).clear();
        // The tag is Defaults.ackTag, which UdpReceiver reads as an Ack, followed by the
        // stream id.
        this.sendBufferView.putInt(Defaults.ackTag);
        this.sendBufferView.putLong(ch.context.streamId);
        // Send failures are ignored.
        sendQuiet(ch.route);
    }

    private void sendNetPacket(ExtendedPacket pkt, Ipv4Endpoint address)
            throws IOException {
        ((Buffer) this.sendBufferView).clear();
        ExtendedPacket.write(pkt, this.sendBufferView);
        sendBytes(address);
    }

    public void sendDatagram(Channel2 fc, RequestPacket request) {
        ((Buffer) sendBufferView).clear();
        // The stream id is taken from the channel, overwriting any id already in the request.
        request.id = fc.context.streamId;
        RequestPacket.write(request, sendBufferView);
        sendQuiet(fc.route);
    }

    private void sendWithId(Ipv4Endpoint address, long streamId) {
        ((Buffer) sendBufferView).clear();
        // Defaults.beaconTag is the tag UdpReceiver reads as a Beacon.
        sendBufferView.putInt(Defaults.beaconTag);
        sendBufferView.putLong(streamId);
        sendQuiet(address);
    }

    private void sendQuiet(Ipv4Endpoint address) {
        // Drops IOException so callers need no handling.
        try {
            sendBytes(address);
        } catch (IOException e) {
        }
    }

    private void sendBytes(Ipv4Endpoint address) throws IOException {
        // Sends bytes 0 up to the view's position, so callers must clear, write, then call.
        socket.send(address, this.sendBuffer, this.sendBufferView.position());
    }

    public static final class PeerList extends IntrusiveList<Channel2.PingFrame> {
    }

    private class TimedEntry extends TaskScheduler {
        /**
         * Scheduler whose current time is the agent's cached lastNanos instead of a fresh clock
         * read.
         */
        public TimedEntry(long delay) {
            super(delay);
        }

        @Override
        protected long currentTime() {
            return UdpAgent.this.lastNanos;
        }
    }

    /**
     * Per-bucket counters; run() is executed on engine.runner and hands the task to the engine
     * callbacks.
     */
    class FlushTask extends Reset implements Runnable {
        @Override
        public void run() {
            UdpAgent.this.engine.callbacks.handleMessage(this);
        }
    }

    /**
     * Being true, every `!assertionsOff && ...` check is false, so none of the AssertionError
     * branches run.
     */
    private static final boolean assertionsOff = true;
}
