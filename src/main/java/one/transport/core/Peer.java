/*
 * Tracks one remote peer's outgoing datagrams and the connection that carries them. queue holds
 * packets in slots head to tail, where slot s holds index s plus offset, and offset is
 * queue[head].index minus head. Acknowledgements advance ackedIndex, and dropAcked then clears
 * delivered slots. PeerChannel reads from sendIndex when it writes. connect opens a non-blocking
 * socket with a handshake deadline and reschedules itself on failure. attach swaps in a new
 * PeerChannel, closing any earlier one, and rewinds sendIndex so unacknowledged packets are sent
 * again.
 */
package one.transport.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import one.transport.c.channel.ChannelHandler;
import one.transport.core.packet.Datagram;
import one.transport.c.m.c.TimerQueue;

/**
 * A representation of a remote peer
 */
class Peer {

    public final StreamChannel server;
    public final SelectorThread client;
    public final SocketAddress remoteAddress;

    /**
     * A peer built without a remote address is server side: it never reconnects, and PeerChannel
     * uses a different idle rule for it.
     */
    public final boolean isServer;

    public PeerChannel writer;
    public ConnectHandshake handler;

    private final ConnectTask flushTask = new ConnectTask();

    public int sendIndex = 0;
    public int ackedIndex = 0;
    public int peerAcked = 0;
    public long deadline = System.nanoTime();

    /**
     * Grows by doubling and is compacted after acknowledgements. Slots may hold null gaps that
     * writers and dropAcked skip.
     */
    public Datagram[] queue = new Datagram[8];
    public int head = 0;
    public int tail = 0;

    private boolean closed = false;

    public Peer(StreamChannel server, SelectorThread client, SocketAddress remoteAddress) {
        this.server = server;
        this.client = client;
        this.remoteAddress = remoteAddress;
        this.isServer = remoteAddress == null;
    }

    // Enqueue packets scheduled for transmission
    public void enqueue(Datagram[] packets) {
        int index = packets[0].index;
        int length = packets.length;

        // Difference between a packet index and its slot in the queue
        int premature = head < tail ? queue[head].index - head : index;
        // Empty queue: offset is the first index, so the packets start at slot 0. Example: head 2
        // holding index 10 with tail 4 gives offset 8, so indices 12 and 13 land in slots 4 and 5.
        int first = index - premature;
        int last = first + length;

        // Doubles until last fits, e.g. 8 with last 20 becomes 32.
        ensureCapacity(last);

        System.arraycopy(packets, 0, queue, first, length);
        // The caller's array is cleared, so only the queue keeps these packets.
        Arrays.fill(packets, null); // Release references

        // The new packets are assumed consecutive and to follow the current tail.
        tail = last;

        dropAcked();
        onFlush();

        PeerChannel writer = this.writer;
        if (writer != null) {
            writer.connection.flushIfIdle();
        }
    }

    public void onAck(Offset ack) {
        // Comparison is done by subtraction so it stays right across int overflow: MAX_VALUE minus
        // MIN_VALUE is -1, so the index still advances.
        if (peerAcked - ack.peerAcked < 0) {
            peerAcked = ack.peerAcked;
        }
        if (ackedIndex - ack.ackedIndex < 0) {
            ackedIndex = ack.ackedIndex;
            // Skip packets that are already acknowledged
            if (sendIndex - ackedIndex < 0) {
                sendIndex = ackedIndex;
            }
            dropAcked();
        }
        onFlush();
    }

    private void ensureCapacity(int requiredCapacity) {
        int cap = queue.length;
        if (requiredCapacity <= cap) {
            return;
        }
        do {
            // Each pass doubles the capacity until it reaches at least the required size, e.g. 8
            // to 16 to 32 for 20.
            cap = cap << 1;
        }
        while (requiredCapacity > cap);
        queue = Arrays.copyOf(queue, cap);
    }

    private void compact() {
        int len = tail - head;
        // Moves entries only when the dead prefix is larger than the live part. For example, head
        // 5 and tail 8 move three slots to 0 through 2.
        if (len >= head) {
            return;
        }
        System.arraycopy(queue, head, queue, 0, len);
        // Nulls the vacated slots so dropped packets are not retained.
        Arrays.fill(queue, Math.max(len, head), tail, null);
        head = 0;
        tail = len;
    }

    public void dropAcked() {
        // Check if the list is empty
        if (head == tail) {
            return;
        }
        int first = queue[head].index;
        int offset = first - head;

        // The slot holding ackedIndex. Example: head 0 holding index 10 with ackedIndex 12 gives
        // slot 2, so slots 0 and 1 are cleared.
        int last = ackedIndex - offset;
        // Everything up to tail is acknowledged, so the queue resets to empty at slot 0.
        if (last >= tail) {
            Arrays.fill(queue, head, tail, null);
            head = tail = 0;
            return;
        }
        if (last <= head) {
            return;
        }

        Arrays.fill(queue, head, last, null);

        // Skips null gaps so head always rests on a real packet or on tail.
        while (last < tail && queue[last] == null) {
            last++;
        }
        head = last;
        // Skipping gaps can move ackedIndex past the value the acknowledgement gave.
        ackedIndex = last + offset;

        compact();
    }

    // Schedule a (re)connection task
    public void connect() {
        // The same deadline is used both for the handshake and for the next retry in
        // scheduleReconnect.
        deadline = this.client.lastNanoTime + Defaults.handshakeTimeoutNanos;
        SelectionKey key = openChannel();

        if (key != null) {
            ChannelHandler connection = new ChannelHandler(
                    key,
                    this.client.listen,
                    this.client.writeBuffer
            );
            // Initiate handshake
            this.handler = new ConnectHandshake(connection, this);
            key.attach(this.handler.newConnectHandler());
        } else {
            // Unlikely scenario, but we need to schedule the next attempt
            scheduleReconnect();
        }
    }

    // Open an outgoing connection
    private SelectionKey openChannel() {
        try {
            SocketChannel ch = SocketChannel.open();
            try {
                this.client.configureSocket(ch.socket());
                ch.configureBlocking(false);
                ch.connect(remoteAddress);
                // Registered for OP_CONNECT only. Any IOException closes the channel and makes the
                // method return null.
                return ch.register(this.client.selector, SelectionKey.OP_CONNECT);
            } catch (IOException e) {
                // Configure, connect or register error
                ch.close();
            }
        } catch (IOException ignore) {
            // Open or close error
        }
        return null;
    }

    // Register the deadline for the next connection attempt
    public void scheduleReconnect() {
        // Server-side peers wait for the remote side to reconnect, and a closed peer schedules
        // nothing.
        if (isServer) {
            return;
        }
        if (!closed) {
            this.client.timeoutWheel.schedule(flushTask, this.deadline);
        }
    }

    // Cancel the connection established
    public void close() {
        // Cancel reconnection
        closed = true;
        flushTask.cancel();
        PeerChannel writer = this.writer;
        if (writer != null) {
            // Sends a CLOSE frame if possible; otherwise PeerChannel.flush closes the channel.
            writer.flush();
            this.writer = null;
        }
        ConnectHandshake handler = this.handler;
        if (handler != null) {
            handler.close();
            this.handler = null;
        }
    }

    public boolean attach(ChannelHandler connection, int causalityBarrier) {
        return attachInternal(connection, causalityBarrier, false);
    }

    public boolean attachWithAddress(ChannelHandler connection, int causalityBarrier) {
        boolean result = attachInternal(connection, causalityBarrier, true);
        if (result) {
            // Stores the remote IP on the StreamChannel. attachInternal always returns true, so
            // this runs whenever the remote address is an InetSocketAddress.
            SocketAddress address = connection.channel.socket().getRemoteSocketAddress();
            if (address instanceof InetSocketAddress) {
                server.address = ((InetSocketAddress) address).getAddress();
            }
        }
        return result;
    }

    private boolean attachInternal(ChannelHandler connection, int causalityBarrier, boolean readRemoteHandshake) {
        PeerChannel previous = writer;
        if (previous != null) {
            // Detach and close the previous channel
            writer = null;
            previous.connection.closeChannel();
        } else {
            client.queueClose(this, true);
        }
        // Don't recede the index
        if (ackedIndex - causalityBarrier < 0) {
            // The barrier only moves ackedIndex forward. sendIndex is then rewound to it, so every
            // packet not yet acknowledged is sent again on the new channel.
            ackedIndex = causalityBarrier;
        }
        // Resend everything not yet acknowledged
        sendIndex = ackedIndex;

        client.queueConnect(this);

        PeerChannel writer = new PeerChannel(connection, this);
        // Only attachWithAddress sets this, so the new channel first writes resumeTag and
        // peerAcked in place of frames.
        writer.sendHandshake = readRemoteHandshake;
        this.writer = writer;

        connection.setHandler(writer);

        return true;
    }

    /**
     * Empty hook, called after enqueue, after onAck and after each PeerChannel encode.
     */
    public void onFlush() {
    }

    private class ConnectTask extends TimerQueue.TimerTask {
        @Override
        public void run() {
            connect();
        }
    }

}
