/*
 * Serializes an addressed extended data packet: a tag int, the 8-byte id, epoch, priority byte,
 * then the index, two shorts and flags byte in DataPacketCodec's order, then the body. read begins
 * at the id, so the tag must already be consumed, and it leaves sender null. The flags byte is
 * built and applied through DataPacket's encodeFlags and applyFlags, so both codecs agree on bit
 * meanings.
 */
package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Defaults;
import one.transport.core.Ipv4Endpoint;

public class ExtendedPacket extends ExtendedBase implements Addressed {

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

    public static void write(ExtendedPacket packet, ByteBuffer buffer) {
        buffer.putInt(Defaults.extendedTag);
        buffer.putLong(packet.id);
        buffer.putInt(packet.epoch);
        buffer.put(packet.priority);
        buffer.putInt(packet.index);
        buffer.putShort(packet.first);
        buffer.putShort(packet.second);
        buffer.put(DataPacket.encodeFlags(packet));
        // A bodyless packet writes no body even when its slice is non-empty, so length alone does
        // not decide what goes on the wire.
        if (!packet.bodyless && packet.length > 0) {
            buffer.put(packet.data, packet.offset, packet.length);
        }
    }

    public static ExtendedPacket read(ByteBuffer buffer) {
        ExtendedPacket packet = new ExtendedPacket();
        packet.id = buffer.getLong();
        packet.epoch = buffer.getInt();
        packet.priority = buffer.get();
        // negative priorities are clamped to the maximum
        if (packet.priority < 0) {
            packet.priority = Byte.MAX_VALUE;
        }
        packet.index = buffer.getInt();
        packet.first = buffer.getShort();
        packet.second = buffer.getShort();
        DataPacket.applyFlags(packet, buffer.get());

        // read takes all remaining bytes as the body whatever the bodyless flag says; e.g. 5 bytes
        // left gives data of 5 bytes, length 5 and offset 0.
        int remaining = buffer.remaining();
        if (remaining > 0) {
            packet.data = new byte[remaining];
            buffer.get(packet.data);
            packet.length = remaining;
        }
        return packet;
    }
}
