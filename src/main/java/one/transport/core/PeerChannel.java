/*
 * Frames one connection for a Peer. decodeFrame reads a 2-byte code and handles PING, DATA, ACK or
 * CLOSE. Each encodeFrame writes at most one frame, in the priority order ping, close, ack, then
 * the next unsent datagram. A PingTask on the idle timer checks how long the channel has been
 * quiet. A server-side peer counts from the last frame it wrote and pings periodically. A
 * client-side peer counts from the last frame it received and reconnects when the gap grows too
 * large.
 */
package one.transport.core;

import java.io.IOException;
import java.nio.ByteBuffer;

import one.transport.c.channel.ChannelHandler;
import one.transport.c.channel.FrameCodec;
import one.transport.core.packet.DataPacketCodec;
import one.transport.core.packet.Datagram;
import one.transport.c.m.c.TaskScheduler;

/**
 * A wrapper around the ChannelHandler which periodically sends out ping requests,
 * as well as passes through messages, and runs the algorithm to detect connection failures.
 */
class PeerChannel extends FrameCodec {

    public final ChannelHandler connection;
    public final Peer peer;

    private final PingTask pingTask = new PingTask();

    private boolean pingRequested = false;
    private boolean ackPending = false;
    private boolean closeRequested = false;

    public boolean sendHandshake = false;
    /**
     * For a client-side peer this is the time of the last frame received. For a server-side peer
     * it is the time of the last frame written.
     */
    public long lastReceived = System.nanoTime();

    public PeerChannel(ChannelHandler connection, Peer peer) {
        this.connection = connection;
        this.peer = peer;
        peer.client.idleTimer.schedule(pingTask);
    }

    @Override
    public void onOpen() {
        if (ackPending) {
            connection.flushIfIdle();
        }
    }

    @Override
    protected boolean decodeFrame(ByteBuffer from) {
        // With fewer than 2 bytes nothing is read and false is returned.
        if (from.remaining() < 2) {
            return false;
        }
        Signal stats = peer.client.stats;
        // Only the client side counts incoming frames as signs of life.
        if (!peer.isServer) {
            this.lastReceived = System.nanoTime();
        }

        short code = from.getShort();
        if (code == Protocol.PING) {
            // Ping
            stats.pings++;
            return true;
        }

        StreamChannel channel = peer.server;

        if (code == Protocol.DATA) {
            stats.dataFrames++;
            Datagram packet = DataPacketCodec.read(from);
            if (packet == null) {
                return false;
            }
            Delivery delivery = new Delivery();
            // Every data frame requires an acknowledgement, and the delivery is handed to the
            // selector thread's outbox.
            delivery.ackRequired = true;
            delivery.channel = channel;
            delivery.packet = packet;
            peer.client.outbox.add(delivery);

            // The acknowledgement names the next index expected. Receiving index 41 makes
            // peerAcked 42 unless it is already later.
            int ack = packet.index + 1;
            if (peer.peerAcked - ack < 0) {
                peer.peerAcked = ack;
            }
            this.ackPending = true;
        } else if (code == Protocol.ACK) {
            stats.acks++;
            if (from.remaining() < 4) {
                return false;
            }
            // An ACK frame is the 2-byte code plus a 4-byte index. A shorter one returns false.
            int ack = from.getInt();
            if (peer.ackedIndex - ack < 0) {
                peer.ackedIndex = ack;
            }
            // Unlike Peer.onAck, this path advances ackedIndex and drops acknowledged packets
            // without moving sendIndex.
            peer.client.queueConnect(peer);
            peer.dropAcked();
        } else if (code == Protocol.CLOSE) {
            stats.closes++;
            channel.connection.onRemoteClose(channel);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void encode(ByteBuffer to) throws IOException {
        // The handshake is written once: resumeTag, then peerAcked, 8 bytes in all, in place of
        // frames for this call.
        if (sendHandshake) {
            sendHandshake = false;
            to.putInt(Defaults.resumeTag);
            to.putInt(peer.peerAcked);
        } else {
            super.encode(to);
        }
        peer.onFlush();
    }

    @Override
    protected boolean encodeFrame(ByteBuffer to) {
        // Returning false when nothing is pending ends this encode pass.
        if (!writeNext(to)) {
            return false;
        }
        // A server-side peer counts its own writes as activity, so its ping timer measures idle
        // sending.
        if (peer.isServer) {
            this.lastReceived = System.nanoTime();
        }
        return true;
    }

    private boolean writeNext(ByteBuffer to) {
        if (pingRequested) {
            pingRequested = false;
            to.putShort(Protocol.PING);
            return true;
        }
        if (closeRequested) {
            closeRequested = false;
            to.putShort(Protocol.CLOSE);
            return true;
        }
        if (ackPending) {
            ackPending = false;
            to.putShort(Protocol.ACK);
            to.putInt(peer.peerAcked);
            return true;
        }

        if (peer.head < peer.tail) {
            int first = peer.queue[peer.head].index;
            int offset = first - peer.head;
            // Resumes at sendIndex, or at the first queued index if sendIndex is behind it.
            int last = peer.sendIndex - first > 0 ? peer.sendIndex : first;

            int i;
            for (i = last - offset; i < peer.tail; i++) {
                Datagram packet = peer.queue[i];
                if (packet != null) {
                    // Example: head 0 holding index 10 with sendIndex 12, slot 2 empty and slot 3
                    // filled writes index 13 and sets sendIndex to 14.
                    peer.sendIndex = i + offset + 1;

                    DataPacketCodec.write(packet, to);
                    return true;
                }
            }
            // No packet was left to send, so sendIndex points just past the last queued index.
            peer.sendIndex = offset + i;
        }
        return false;
    }

    // Request ChannelWriter to close channel
    private boolean requestClose() {
        closeRequested = true;
        connection.flushIfIdle();
        // True only if flushIfIdle already wrote the CLOSE frame during this call, which clears
        // the flag.
        return !closeRequested;
    }

    @Override
    public void onClose() {
        pingTask.cancel();
        // Only the current writer triggers a reconnect. A channel already replaced by attach
        // closes silently.
        if (peer.writer == this) {
            peer.writer = null;
            peer.client.queueClose(peer, false);
            peer.scheduleReconnect();
        }
    }

    public void flush() {
        pingTask.cancel();
        // If the CLOSE frame went out, the key is handed to the selector thread's onConnected
        // instead of the channel being closed here.
        if (requestClose()) {
            peer.client.onConnected(connection.key);
        } else {
            connection.closeChannel();
        }
    }

    // CHECKSTYLE:OFF
    private class PingTask extends TaskScheduler.ScheduledTask {

        @Override
        public void run() {
            SelectorThread client = peer.client;
            // One unit of 2^33 nanoseconds is about 8.6 seconds.
            long delta = client.lastNanoTime - lastReceived;
            // Elapsed time in units of 2^33 nanoseconds
            int seconds = (int) (delta >>> 33);
            if (peer.isServer) {
                // A server-side peer pings at 2, 4, 6 and later even units of idle time, about
                // every 17 seconds.
                if (seconds > 1 && (seconds & 1) == 0) {
                    pingRequested = true;
                    connection.flushIfIdle();
                }
            } else {
                // A client-side peer that has received nothing for 3 or more units (about 26
                // seconds) reconnects and stops rescheduling this task.
                if (seconds > 2) {
                    peer.connect();
                    return;
                }
            }
            client.idleTimer.schedule(this);
        }
    }
// CHECKSTYLE:ON
}
