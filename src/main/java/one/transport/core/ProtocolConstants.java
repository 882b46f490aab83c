package one.transport.core;

import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import one.transport.queue.Channel2;
import one.transport.queue.StripedBuffer;

/**
 * Trace settings shared by the transport: which connections are traced (mask bits), the queue
 * of packet trace headers that a drainer writes out, and the last compression timings.
 */
public final class ProtocolConstants {

    private static volatile int maskBits = 24;

    /**
     * Packet trace records. Nothing is queued until tracing is on (see isMasked).
     */
    public static final Channel2<Header> headerPool = StripedBuffer.create();

    /**
     * The most recent compression timings; the oldest one is dropped when full.
     */
    public static final RecentQueue<Settings2> compressionTimings = new RecentQueue<>(256);

    private static final ThreadLocal<Integer> threadSerial = new ThreadLocal<>();
    private static int serials;

    private ProtocolConstants() {
    }

    /**
     * Sets how many low bits of a connection reference must be zero for it to be traced: 0 traces
     * every connection, 24 (the default) about one in 16 million.
     */
    public static void setMaskBits(int bits) {
        maskBits = Math.max(0, Math.min(63, bits));
    }

    public static boolean isMasked(long ref) {
        long mask = (1L << maskBits) - 1;
        return (ref & mask) == 0;
    }

    /**
     * A short tag of the calling thread: its name and a serial number given on first use.
     */
    public static String takeThreadName() {
        Integer serial = threadSerial.get();
        if (serial == null) {
            synchronized (ProtocolConstants.class) {
                serial = ++serials;
            }
            threadSerial.set(serial);
        }
        return Thread.currentThread().getName() + '#' + serial;
    }

    /**
     * One traced packet event.
     */
    public static class Header {
        public long streamId;
        public long ackNumber;
        public int length;
        public int priority;
        public int weight;
        public int dependency;
        public int type;
        public boolean endStream;
        public boolean endHeaders;
        public boolean hasPadding;
        public boolean hasPriority;
        public boolean isReset;

        public void writeTo(DataOutput out) throws IOException {
            int flags = (endStream ? 1 : 0) | (endHeaders ? 2 : 0) | (hasPadding ? 4 : 0)
                    | (hasPriority ? 8 : 0) | (isReset ? 16 : 0);
            out.writeLong(streamId);
            out.writeLong(ackNumber);
            out.writeByte(flags);
            out.writeInt(length);
            out.writeInt(priority);
            out.writeInt(weight);
            out.writeInt(dependency);
            out.writeInt(type);
        }
    }

    /**
     * Timing of one compression (compress true) or decompression: input size, output size and
     * nanoseconds taken.
     */
    public static class Settings2 {
        public final boolean compress;
        public int inputSize;
        public int outputSize;
        public long durationNanos;

        public Settings2(boolean compress) {
            this.compress = compress;
        }
    }

    public static final class RecentQueue<T> extends ArrayBlockingQueue<T> {
        public RecentQueue(int capacity) {
            super(capacity);
        }

        @Override
        public boolean add(T value) {
            while (!offer(value)) {
                poll();
            }
            return true;
        }
    }
}
