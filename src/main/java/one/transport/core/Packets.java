/*
 * Groups small holder classes with public fields that pair a StreamChannel with a packet, a byte
 * count, a range or flags; none of them does more than store values.
 */
package one.transport.core;

import one.transport.core.packet.DataPacket;
import one.transport.core.protocol.Request;

public class Packets {

    public abstract static class Chunks {
        public DataPacket[] packets;
    }

    public static class Delivery {
        public StreamChannel stream;
        public DataPacket packet;
        public boolean flush;
        public boolean endOfStream;
    }

    public static class Ack {
        public StreamChannel stream;
        public int bytes;
        public boolean closed;
        public boolean endOfStream;
    }

    public static class Flags {
        public StreamChannel stream;
        public boolean flush;
        public boolean endOfStream;
        public boolean closed;
        public boolean urgent;
    }

    public static class Offset {
        public StreamChannel stream;
        public int from;
        public int to;
    }

    /**
     * nanos is fixed at construction, while expired can be set later.
     */
    public static class Timestamp {
        public final long nanos;
        public boolean expired;

        public Timestamp(long nanos) {
            this.nanos = nanos;
        }
    }

    public static class Flag {
        public boolean set;
    }

    public static class Binding {
        public StreamChannel stream;
        public Request packet;
    }
}
