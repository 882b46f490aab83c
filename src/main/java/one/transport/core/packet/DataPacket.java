/*
 * Describes a data packet over a byte slice. Its urgent and bodyless flags map to bits 1 and 2 of
 * one byte, shared with ExtendedPacket; mode and enabled are not part of that byte.
 */
package one.transport.core.packet;

public class DataPacket extends BufferSlice {
    public int index;

    public short first;
    public short second;

    public byte mode;

    public boolean urgent;

    public boolean enabled;

    public boolean bodyless;

    /**
     * Bits other than 1 and 2 are ignored; e.g. flags 3 sets both urgent and bodyless, and flags 4
     * sets neither.
     */
    public static void applyFlags(DataPacket packet, byte flags) {
        packet.urgent = (flags & 1) != 0;
        packet.bodyless = (flags & 2) != 0;
    }

    public static byte encodeFlags(DataPacket packet) {
        byte flags = 0;
        if (packet.urgent) flags |= 1;
        if (packet.bodyless) flags |= 2;
        return flags;
    }
}
