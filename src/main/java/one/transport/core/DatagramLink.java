/*
 * After start() launches two daemon threads, send() builds every datagram of a message in advance,
 * registers the message in the shared outgoing map and transmits each datagram. The resend thread
 * sweeps that map every 20 ms, and the read thread removes entries as acks arrive. Incoming data
 * packets are acked at once, collected per sender and message id, and handed to the Receiver once
 * every index is present. outgoing is touched by callers and by both threads, so it is concurrent;
 * incoming is used only on the read thread.
 */
package one.transport.core;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import one.transport.core.packet.Ack;
import one.transport.core.packet.DataPacket;
import one.transport.datagram.DatagramEndpoint;
import one.transport.random.RandomUtils;
import one.transport.util.LongArrayBits;

/**
 * Reliable messages over one datagram socket. A message is cut into data packets (DataPacketCodec:
 * index = packet number, first = stream id, second = packet count; written in
 * DataPacketCodec's layout without its 2-byte code); each packet is acked by the
 * receiver and resent until acked or the message expires. Datagram layout: kind byte (1 data,
 * 2 ack), 4-byte message id, then the data packet or the acked packet index (Ack's 8-byte id).
 * Both ends of a transport connection use it: the client and a serving peer.
 */
public class DatagramLink implements Closeable {

    static final int KIND_DATA = 1;
    static final int KIND_ACK = 2;
    /** Payload bytes per packet, so a datagram stays below a 1280-byte path MTU. */
    static final int SEGMENT = 1200;
    /**
     * An unacked packet goes out again once 150 ms have passed since its last transmission,
     * checked on each 20 ms sweep.
     */
    static final long RESEND_NANOS = 150_000_000L;

    public interface Receiver {
        /**
         * A whole message arrived, once per message. Runs on the link's receive thread.
         */
        void onMessage(Ipv4Endpoint from, short stream, byte[] message);
    }

    private final DatagramEndpoint socket;
    private final Receiver receiver;
    /**
     * Starts at a random 30-bit value; send() masks each increment to 31 bits, so ids stay
     * non-negative even after the counter wraps.
     */
    private final AtomicInteger nextMessageId = new AtomicInteger(RandomUtils.randomInt() & 0x3fffffff);
    /**
     * Messages still waiting for acks, keyed by message id; an entry leaves when all its packets
     * are acked or its deadline passes.
     */
    private final Map<Integer, Outgoing> outgoing = new ConcurrentHashMap<>();
    /** Partial messages, in order of last packet; used only on the receive thread. */
    private final Map<String, Incoming> incoming = new LinkedHashMap<String, Incoming>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Incoming> eldest) {
            // Access order (the true argument) makes this evict the partial message touched least
            // recently once more than 1024 are pending, dropping the packets it had collected.
            return size() > 1024;
        }
    };
    /** Keys of delivered messages, so late duplicates are acked again but not delivered. */
    private final Map<String, Boolean> delivered = new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Insertion order: once more than 1024 keys are kept, the oldest delivered key is
            // forgotten, and a later packet of that message starts a new partial message.
            return size() > 1024;
        }
    };
    private final Thread readThread;
    private final Thread resendThread;
    private volatile boolean running = true;
    /**
     * When false, transmit() sends nothing but messages stay queued, so they can go out on later
     * resend sweeps until their deadline.
     */
    volatile boolean enabled = true;

    /**
     * Threads are created here but not started; without start() nothing is read and nothing is
     * resent.
     */
    public DatagramLink(DatagramEndpoint socket, Receiver receiver, String name) {
        this.socket = socket;
        this.receiver = receiver;
        this.readThread = new Thread(this::readLoop, name + "-read");
        this.resendThread = new Thread(this::resendLoop, name + "-resend");
        // Daemon threads do not keep the JVM alive if close() is never called.
        readThread.setDaemon(true);
        resendThread.setDaemon(true);
    }

    public DatagramLink start() {
        readThread.start();
        resendThread.start();
        return this;
    }

    public int port() {
        return socket.port();
    }

    /**
     * Queues the message for reliable delivery; it is given up after ttlNanos.
     */
    public void send(Ipv4Endpoint to, short stream, byte[] message, long ttlNanos) {
        int messageId = nextMessageId.incrementAndGet() & 0x7fffffff;
        // Example: a 2500-byte message gives (2500 + 1199) / 1200 = 3 packets of 1200, 1200 and
        // 100 bytes; an empty message still yields one packet with a zero-length body.
        int count = Math.max(1, (message.length + SEGMENT - 1) / SEGMENT);
        Outgoing out = new Outgoing(to, count, System.nanoTime() + ttlNanos);
        for (int i = 0; i < count; i++) {
            DataPacket packet = new DataPacket();
            packet.index = i;
            packet.first = stream;
            packet.second = (short) count;
            // data refers to the whole message; offset and length select this packet's slice,
            // which writePacket copies.
            packet.data = message;
            packet.offset = i * SEGMENT;
            packet.length = Math.min(SEGMENT, message.length - packet.offset);
            // 5 bytes hold the kind and message id, and 9 hold index, first, second and the flag
            // byte, so the buffer is filled exactly.
            ByteBuffer buf = ByteBuffer.allocate(5 + 9 + packet.length);
            buf.put((byte) KIND_DATA);
            buf.putInt(messageId);
            writePacket(packet, buf);
            // The finished bytes are kept so that each resend reuses them without encoding again.
            out.datagrams[i] = buf.array();
        }
        // Registered before the first transmission so that an ack arriving immediately finds the
        // entry.
        outgoing.put(messageId, out);
        for (int i = 0; i < count; i++) {
            transmit(out, i);
        }
    }

    /**
     * DataPacketCodec's layout after its 2-byte code (the codes are not known here): index, first,
     * second, flag byte, then the body.
     */
    static void writePacket(DataPacket packet, ByteBuffer buffer) {
        buffer.putInt(packet.index);
        buffer.putShort(packet.first);
        buffer.putShort(packet.second);
        buffer.put(DataPacket.encodeFlags(packet));
        if (packet.length > 0) {
            buffer.put(packet.data, packet.offset, packet.length);
        }
    }

    /**
     * Reverses writePacket: everything left in the buffer becomes the body, so the datagram length
     * marks where it ends; with no body, data stays null.
     */
    static DataPacket readPacket(ByteBuffer buffer) {
        DataPacket packet = new DataPacket();
        packet.index = buffer.getInt();
        packet.first = buffer.getShort();
        packet.second = buffer.getShort();
        DataPacket.applyFlags(packet, buffer.get());
        int remaining = buffer.remaining();
        if (remaining > 0) {
            packet.data = new byte[remaining];
            buffer.get(packet.data);
            packet.length = remaining;
        }
        return packet;
    }

    private void transmit(Outgoing out, int i) {
        if (!enabled) {
            return;
        }
        // Stamped before sending so that the resend sweep measures from this attempt.
        out.sentAt[i] = System.nanoTime();
        socket.send(out.to, out.datagrams[i], out.datagrams[i].length);
    }

    private void readLoop() {
        // One 2048-byte record is reused for every receive, more than the 1214 bytes of a full
        // data datagram.
        CacheRecord[] cache = {new CacheRecord(2048)};
        while (running) {
            try {
                // A zero return or an empty record means nothing usable arrived, so the loop waits
                // again.
                if (socket.receive(cache) == 0 || cache[0].length <= 0) {
                    continue;
                }
                onDatagram(cache[0]);
            } catch (SocketTimeoutException e) {
                // wakes up to check running
            } catch (IOException e) {
                // After close() an IOException ends the loop; while running, it is ignored and
                // reading continues.
                if (!running) {
                    return;
                }
            } catch (RuntimeException e) {
                // a malformed datagram is dropped
            }
        }
    }

    private void onDatagram(CacheRecord record) {
        // Only the first record.length bytes are valid; the rest of the reused array may hold
        // bytes of an earlier datagram.
        ByteBuffer buf = ByteBuffer.wrap(record.data, 0, record.length);
        int kind = buf.get();
        int messageId = buf.getInt();
        if (kind == KIND_ACK) {
            Outgoing out = outgoing.get(messageId);
            if (out != null) {
                // The ack is read as Ack's 8-byte id and narrowed to a packet index; out-of-range
                // or already set indexes are ignored, so duplicate acks change nothing.
                int index = (int) Ack.read(buf).id;
                if (index >= 0 && index < out.sentAt.length && !LongArrayBits.get(out.acked, index)) {
                    out.acked = LongArrayBits.set(out.acked, index);
                    // The message is done when the first clear bit lies at or past the packet
                    // count; with 3 packets, bits 0 to 2 set give 3 >= 3.
                    if (LongArrayBits.nextClearBit(out.acked, 0) >= out.sentAt.length) {
                        outgoing.remove(messageId);
                    }
                }
            }
            return;
        }
        if (kind != KIND_DATA) {
            return;
        }
        DataPacket packet = readPacket(buf);
        // Copied because the record, sender included, is overwritten by the next receive, while
        // from is used for the ack and for delivery.
        Ipv4Endpoint from = copyOf(record.sender);
        // Each data packet is acked before the duplicate and range checks, so a sender whose ack
        // was lost stops resending even after delivery.
        sendAck(from, messageId, packet.index);

        // Unsigned address and port plus the message id keep messages of different senders apart;
        // for example, ipv4 -1 prints as 4294967295.
        String key = (from.ipv4 & 0xffffffffL) + ":" + (from.port & 0xffff) + ":" + messageId;
        synchronized (delivered) {
            if (delivered.containsKey(key)) {
                return;
            }
        }
        // The packet count is read unsigned, so up to 65535 packets are understood; the Incoming
        // is sized from the first packet seen of the message.
        int count = packet.second & 0xffff;
        if (packet.index < 0 || packet.index >= count) {
            return;
        }
        Incoming in = incoming.get(key);
        if (in == null) {
            in = new Incoming(count);
            incoming.put(key, in);
        }
        // A repeated packet is neither stored nor counted twice, so received counts distinct
        // indexes.
        if (in.parts[packet.index] == null) {
            in.parts[packet.index] = packet.data == null ? new byte[0] : packet.data;
            in.received++;
        }
        if (in.received == count) {
            // The key is marked delivered before the receiver runs, so packets arriving afterwards
            // are only acked.
            incoming.remove(key);
            synchronized (delivered) {
                delivered.put(key, Boolean.TRUE);
            }
            // Parts are joined in index order, whatever order they arrived in.
            int total = 0;
            for (byte[] part : in.parts) {
                total += part.length;
            }
            byte[] message = new byte[total];
            int off = 0;
            for (byte[] part : in.parts) {
                System.arraycopy(part, 0, message, off, part.length);
                off += part.length;
            }
            // The stream id comes from the completing packet; delivery runs on this read thread,
            // so a slow receiver delays every later datagram.
            receiver.onMessage(from, packet.first, message);
        }
    }

    private void sendAck(Ipv4Endpoint to, int messageId, int index) {
        // 13 bytes: the kind, the 4-byte message id and the index written as a long, matching
        // Ack's 8-byte id.
        ByteBuffer ack = ByteBuffer.allocate(13);
        ack.put((byte) KIND_ACK);
        ack.putInt(messageId);
        ack.putLong(index);
        socket.send(to, ack.array(), ack.position());
    }

    private void resendLoop() {
        while (running) {
            try {
                // Sweeps every 20 ms; an interrupt from close() ends the thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            for (Iterator<Outgoing> it = outgoing.values().iterator(); it.hasNext(); ) {
                Outgoing out = it.next();
                // The difference form keeps the deadline check correct across nanoTime wraparound;
                // expired messages are dropped even with packets still unacked.
                if (now - out.deadline > 0) {
                    it.remove();
                    continue;
                }
                for (int i = 0; i < out.sentAt.length; i++) {
                    // Only unacked packets idle for more than RESEND_NANOS are sent again.
                    if (!LongArrayBits.get(out.acked, i) && now - out.sentAt[i] > RESEND_NANOS) {
                        transmit(out, i);
                    }
                }
            }
        }
    }

    private static Ipv4Endpoint copyOf(Ipv4Endpoint e) {
        Ipv4Endpoint c = new Ipv4Endpoint();
        c.ipv4 = e.ipv4;
        c.port = e.port;
        c.address = e.address;
        return c;
    }

    @Override
    public void close() {
        // running is cleared first so that the read thread treats its next IOException as
        // shutdown.
        running = false;
        readThread.interrupt();
        resendThread.interrupt();
        socket.close();
    }

    private static final class Outgoing {
        final Ipv4Endpoint to;
        final byte[][] datagrams;
        final long[] sentAt;
        final long deadline;
        /**
         * Bit set of acked indexes; one long covers 64 packets, and the field is replaced with
         * whatever LongArrayBits.set returns.
         */
        volatile long[] acked = new long[1];

        Outgoing(Ipv4Endpoint to, int count, long deadline) {
            this.to = to;
            this.datagrams = new byte[count][];
            this.sentAt = new long[count];
            this.deadline = deadline;
        }
    }

    private static final class Incoming {
        final byte[][] parts;
        /**
         * Counts distinct indexes stored; the message is complete when it equals the packet count.
         */
        int received;

        Incoming(int count) {
            this.parts = new byte[count][];
        }
    }
}
