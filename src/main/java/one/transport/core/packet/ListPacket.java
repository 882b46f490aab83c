/*
 * Encodes a list packet as a tag, the id, count, total, a zero reserved byte and a run of 8-byte
 * words from ids. read starts at the id, so the tag must already be consumed, and it rebuilds ids
 * from whatever bytes remain, leaving sender null.
 */
package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Defaults;
import one.transport.core.Ipv4Endpoint;
import one.transport.util.LongArrayBits;

public class ListPacket extends ListBody implements Addressed {

    public long id;

    public Ipv4Endpoint sender;

    public static void write(ListPacket packet, ByteBuffer buffer) {
        buffer.putInt(Defaults.listTag);
        buffer.putLong(packet.id);
        buffer.putInt(packet.count);
        buffer.putInt(packet.total);
        buffer.put((byte) 0);
        // Only the first wordsInUse(ids) entries are written, and the reader sizes ids from the
        // bytes left, so the array read back can be shorter than the one written.
        int c = LongArrayBits.wordsInUse(packet.ids);
        for (int i = 0; i < c; i++) {
            buffer.putLong(packet.ids[i]);
        }
    }

    public static ListPacket read(ByteBuffer buffer) {
        ListPacket packet = new ListPacket();
        packet.id = buffer.getLong();
        packet.count = buffer.getInt();
        packet.total = buffer.getInt();

        // reserved byte
        buffer.get();

        // Counts whole 8-byte words only, and any trailing 1 to 7 bytes stay unread; e.g. 20
        // remaining bytes give 2 ids and leave 4.
        int c = buffer.remaining() >> 3;
        packet.ids = new long[c];

        for (int i = 0; i < c; i++) {
            packet.ids[i] = buffer.getLong();
        }

        return packet;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Ipv4Endpoint getSender() {
        return sender;
    }
}
