/*
 * Serializes a DataPacket as a code short, the index, two shorts and a flags byte, followed by the
 * body bytes. read parses the same layout but starts after the code short, so the caller must
 * consume that short first.
 */
package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Codes;

public class DataPacketCodec {
    public static void write(DataPacket packet, ByteBuffer buffer) {
        buffer.putShort(Codes.codeA);
        buffer.putInt(packet.index);
        buffer.putShort(packet.first);
        buffer.putShort(packet.second);
        buffer.put(DataPacket.encodeFlags(packet));
        // An empty slice writes no body, so data is not touched and may be null when length is 0.
        if (packet.length > 0) {
            buffer.put(packet.data, packet.offset, packet.length);
        }
    }

    public static DataPacket read(ByteBuffer buffer) {
        DataPacket packet = new DataPacket();
        packet.index = buffer.getInt();
        packet.first = buffer.getShort();
        packet.second = buffer.getShort();
        DataPacket.applyFlags(packet, buffer.get());

        // Every byte left in the buffer becomes the body, so the buffer limit must end at the
        // packet; bodyless is not consulted here. When nothing remains, data stays null and length
        // 0.
        int remaining = buffer.remaining();
        if (remaining > 0) {
            packet.data = new byte[remaining];
            buffer.get(packet.data);
            packet.length = remaining;
        }
        return packet;
    }
}
