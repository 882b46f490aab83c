/*
 * Encodes and decodes a fixed-size addressed packet. write emits a tag int, the 8-byte id, the
 * count int and the kind byte, 17 bytes in all. read starts at the id and consumes 13 bytes, so
 * the caller must already have consumed the tag, and it leaves sender null.
 */
package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Defaults;
import one.transport.core.Ipv4Endpoint;

public class BytePacket extends ByteBody implements Addressed {
    public long id;

    public Ipv4Endpoint sender;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Ipv4Endpoint getSender() {
        return sender;
    }

    public static void write(BytePacket packet, ByteBuffer buffer) {
        buffer.putInt(Defaults.byteTag);
        buffer.putLong(packet.id);
        buffer.putInt(packet.count);
        buffer.put(packet.kind);
    }
    public static BytePacket read(ByteBuffer buffer) {
        BytePacket packet = new BytePacket();
        packet.id = buffer.getLong();
        packet.count = buffer.getInt();
        packet.kind = buffer.get();
        return packet;
    }
}
