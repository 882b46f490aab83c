package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Ipv4Endpoint;

public class Ack {

    public long id;

    public Ipv4Endpoint sender;

    /**
     * Reads only the 8-byte id. sender stays null.
     */
    public static Ack read(ByteBuffer buffer) {
        Ack ack = new Ack();
        ack.id = buffer.getLong();

        return ack;
    }
}
