/*
 * Encodes a request or response header as a tag, the id, the count and a flags byte with bit 1 for
 * request and bit 2 for response. read starts at the id and returns null when both bits or neither
 * bit is set.
 */
package one.transport.core.packet;

import java.nio.ByteBuffer;

import one.transport.core.Defaults;
import one.transport.core.Ipv4Endpoint;

public class RequestPacket extends Header {

    public long id;

    public Ipv4Endpoint sender;

    public static void write(RequestPacket packet, ByteBuffer buffer) {
        buffer.putInt(Defaults.requestTag);
        buffer.putLong(packet.id);
        buffer.putInt(packet.count);
        // write does not check the flags, so a packet with both or neither set still encodes but
        // reads back as null.
        int code = 0;
        if (packet.request) code |= 0x01;
        if (packet.response) code |= 0x02;
        buffer.put((byte) code);
    }


    public static RequestPacket read(ByteBuffer buffer) {
        RequestPacket packet  = new RequestPacket();
        packet.id = buffer.getLong();
        packet.count = buffer.getInt();
        // Bits above the lowest two are ignored.
        int flags = buffer.get();
        packet.request = (flags & 0x01) != 0;
        packet.response = (flags & 0x02) != 0;
        // exactly one of the two flags must be set
        if (packet.request == packet.response) return null;
        return packet;
    }
}
