/*
 * Parses a trailer whose tag was already consumed, reading kind and flags as unsigned bytes, so a
 * 0xFF byte becomes 255 rather than -1.
 */
package one.transport.core.packet;

import java.nio.ByteBuffer;

public class TrailerPacket extends TrailerBase {

    public long id;

    public static TrailerPacket read(ByteBuffer buffer) {
        TrailerPacket packet = new TrailerPacket();
        packet.id = buffer.getLong();
        packet.value = buffer.getInt();
        packet.kind = (short) (buffer.get() & 0xFF);
        packet.flags = (short) (buffer.get() & 0xFF);

        int remaining = buffer.remaining();
        // Fewer than 5 data bytes make the trailer invalid, and null is returned even though the
        // header fields have already been consumed from the buffer.
        if (remaining < 5) return null;

        packet.data = new byte[remaining];
        buffer.get(packet.data);
        return packet;
    }
}
