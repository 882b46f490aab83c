package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Ipv4Endpoint;

public class Beacon extends PacketBase {
    public long id;

    public Ipv4Endpoint sender;

    /**
     * Reads only the 8-byte id. sender stays null.
     */
    public static Beacon read(ByteBuffer buffer) {
        Beacon beacon = new Beacon();
        beacon.id = buffer.getLong();

        return beacon;
    }
}
