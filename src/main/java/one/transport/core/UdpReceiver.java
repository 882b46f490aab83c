/*
 * Runs the receiving thread: reads batches of datagrams from one socket into a preallocated array
 * of 1500-byte packets, parses each by its leading int tag, and posts the result to the UdpAgent
 * picked by the high 32 bits of its stream id masked with engine.shardMask. Stream responses go
 * straight to the engine dispatcher instead. Counters build up in a StatsTask published once per
 * time bucket, and packets that fail to parse or have an unknown tag are copied into trace events.
 */
package one.transport.core;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import one.transport.datagram.DatagramEndpoint;
import one.transport.core.packet.Ack;
import one.transport.core.packet.Beacon;
import one.transport.core.packet.BytePacket;
import one.transport.core.packet.ExtendedPacket;
import one.transport.core.packet.ListPacket;
import one.transport.core.packet.RequestPacket;
import one.transport.core.packet.TrailerPacket;
import one.transport.core.util.PooledTask;
import one.transport.core.util.queue.EventSink;

/**
 * Accepts packets and puts buffers into the correct queues.
 */
public
class UdpReceiver extends Thread {

    private final ChannelEventLoop engine;
    private final UdpAgent[] workers;
    /**
     * High 32 bits of a stream id masked with this pick the worker index.
     */
    private final int workerMask;
    private final DatagramEndpoint socket;
    private final EventSink<ProtocolConstants.Envelope> events = ProtocolConstants.dataPool.create();
    /**
     * Reused for every receive; socket.receive returns how many of them were filled.
     */
    private final ReceivedPacket[] buffers;
    private StatsTask stats = new StatsTask();

    /**
     * Endpoint of the packet being handled, read by handlePacket and reportBadPacket.
     */
    private Ipv4Endpoint sender;
    /**
     * Per-bit running sums used by isSuspicious, with balance counting packets checked; both are
     * halved each time bucket.
     */
    private final int[] recentDeltas = new int[12];
    private int balance = 0;

    public
    UdpReceiver(ChannelEventLoop engine, UdpAgent[] workers, DatagramEndpoint socket) {
        super("ut2-udp-receiver");

        this.engine = engine;
        this.workers = workers;
        this.workerMask = engine.shardMask;
        this.socket = socket;

        this.buffers = new ReceivedPacket[engine.bufferSize];
        for (int i = 0; i < buffers.length; i++) {
            ReceivedPacket p = new ReceivedPacket();
            buffers[i] = p;
            p.sender = new Ipv4Endpoint();

            byte[] buffer = new byte[1500];
            p.data = buffer;
            p.buffer = ByteBuffer.wrap(buffer);
        }
    }

    @Override
    public
    void run() {
        // Small cache of sender endpoints, so that repeated senders share one object
        int len;
        int N, M;
        // 1024 cache slots in direct mode, 4 otherwise; M masks a hash into a slot.
        if (engine.direct) {
            N = 1024;
            M = N - 1;
        } else {
            N = 4;
            M = N - 1;
        }

        Ipv4Endpoint[] table = new Ipv4Endpoint[N];

        // -1 forces a stats flush and decay on the first pass.
        int v = -1;
        while (true) {
            try {
                if (!engine.running)
                    return;

                int time = NanoBits.bucketIndex(System.nanoTime());
                if (v != time) {
                    flushStats();
                    decay();
                    v = time;
                }

                len = socket.receive(buffers);
                stats.received += len;

                ReceivedPacket pkt = null;
                for (int j = 0; j < len; j++) {
                    try {
                        pkt = buffers[j];
                        Ipv4Endpoint addr = pkt.sender;

                        // On a miss the packet's endpoint object moves into the cache and the
                        // packet gets a fresh one, since the next receive would overwrite it; on a
                        // hit the cached equal endpoint is used and counted as a duplicate.
                        int slot = addr.hashCode() & M;
                        sender = table[slot];
                        if (!Ipv4Endpoint.sameEndpoint(sender, addr)) {
                            sender = addr;
                            table[slot] = addr;
                            pkt.sender = new Ipv4Endpoint();
                        } else {
                            stats.duplicates++;
                        }

                        // A suspicious packet is reported but still handled.
                        if (engine.direct && isSuspicious(addr)) {
                            stats.fraud++;
                            reportBadPacket(pkt, "fraud");
                        }

                        handlePacket(pkt);
                    } catch (BufferUnderflowException e) {
                        stats.broken++;
                        reportBadPacket(pkt, "broken");
                    }
                }
            } catch (SocketTimeoutException e) {
                // A receive timeout only loops back to recheck engine.running.
                continue;
            } catch (IOException e) {
                // Other I/O errors pause 500 ms and retry; a failure during the pause stops the
                // engine.
                try {
                    Thread.sleep(500);
                } catch (Throwable u) {
                    engine.running = false;
                    engine.onError(u);
                    return;
                }
            } catch (Throwable err) {
                engine.running = false;
                engine.onError(err);
                return;
            }
        }
    }

    private
    boolean isSuspicious(Ipv4Endpoint addr) {
        final int ip = addr.ipv4;
        final int[] dst = recentDeltas;
        int accu = 0, j = 12;
        balance++;
        for (int i = 0; i < dst.length; i++, j++) {
            int val = ((((ip >>> j) & 1) << 1) - 1);
            accu = (dst[i] += val);
            if ((val ^ (accu)) < 0) {
                // Signs are different
                return false;
            }
        }

        final int b = balance;
        if (b < 65536) {
            return false;
        }
        return Math.abs(accu) > (b >> 2);
    }

    private
    void decay() {
        balance >>= 1;
        int[] dst = recentDeltas;
        for (int i = 0; i < dst.length; i++) {
            dst[i] >>= 1;
        }
    }

    private
    void flushStats() {
        stats.state = Arrays.toString(recentDeltas) + ' ' + balance;
        engine.runner.execute(stats);
        stats = new StatsTask();
    }

    /**
     * Adds a ByteBuffer that wraps the packet's data array.
     */
    class ReceivedPacket extends CacheRecord {
        public ByteBuffer buffer;
    }

    private
    void handlePacket(final ReceivedPacket p) {
        StatsTask s = stats;
        final ByteBuffer buffer = p.buffer;
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(p.length);

        final int t = buffer.getInt();
        boolean f = false;
        if (t == Defaults.extendedTag) {
            s.extended++;
            ExtendedPacket h = ExtendedPacket.read(buffer);
            if (h != null) {
                h.sender = sender;
                dispatch(h.id, h);
            } else {
                f = true;
            }
        } else if (t == Defaults.byteTag) {
            s.bytes++;
            BytePacket h = BytePacket.read(buffer);
            if (h != null) {
                h.sender = sender;
                dispatch(h.id, h);
            } else {
                f = true;
            }
        } else if (t == Defaults.listTag) {
            s.lists++;
            ListPacket h = ListPacket.read(buffer);
            if (h != null) {
                h.sender = sender;
                dispatch(h.id, h);
            } else {
                f = true;
            }
        } else if (t == Defaults.trailerTag) {
            s.trailers++;
            TrailerPacket h = TrailerPacket.read(buffer);
            if (h != null) {
                dispatch(h.id, h);
            }
        } else if (t == Defaults.streamTag) {
            s.responses++;
            // Stream responses keep the sender endpoint and this socket and bypass the workers.
            Responses.StreamResponse h = HeaderParser.parseHeader(buffer);
            if (h != null) {
                h.payload = sender;
                h.stream = socket;
                engine.dispatcher.offer(h);
            } else {
                f = true;
            }
        } else if (t == Defaults.ackTag) {
            s.acks++;
            Ack h = Ack.read(buffer);
            if (h != null) {
                h.sender = sender;
                dispatch(h.id, h);
            } else {
                f = true;
            }
        } else if (t == Defaults.requestTag) {
            s.requests++;
            RequestPacket h = RequestPacket.read(buffer);
            if (h != null) {
                h.sender = sender;
                dispatch(h.id, h);
            } else {
                f = true;
            }
        } else if (t == Defaults.beaconTag) {
            s.beacons++;
            Beacon h = Beacon.read(buffer);
            if (h != null) {
                h.sender = sender;
                dispatch(h.id, h);
            } else {
                f = true;
            }
        } else {
            s.unknown++;
            reportBadPacket(p, "unknown");
        }

        if (f) {
            s.broken++;
            reportBadPacket(p, "broken");
        }
    }

    private
    void dispatch(long streamId, Object chunk) {
        int hash = (int) (streamId >>> 32) & workerMask;
        Object[] objects = new Object[]{chunk};
        workers[hash].sendQueue.offer(objects);
    }

    private
    void reportBadPacket(ReceivedPacket p, String kind) {
        ProtocolConstants.Envelope evt = new ProtocolConstants.Envelope();
        evt.name = kind;
        evt.meta = sender;
        // Copies only the received bytes, since the packet buffer is reused on the next receive.
        byte[] buf = Arrays.copyOf(p.data, p.length);
        evt.body = buf;
        events.offer(evt);
    }

    /**
     * Per-bucket counters, run on engine.runner, which passes the task to the engine callbacks.
     */
    class StatsTask extends PooledTask implements Runnable {

        @Override
        public void run() {
            engine.callbacks.handleMessage(this);
        }
    }
}
