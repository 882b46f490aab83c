/*
 * Holds the trailer fields and writes a complete trailer from the buffer's start: tag, id, value,
 * then kind and flags each cut to one byte, then the data bytes.
 */
package one.transport.core.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import one.transport.core.Defaults;

public class TrailerBase {

    public int value;

    public short kind;

    public short flags;

    public byte[] data;

    public static void write(ByteBuffer buffer, long id, TrailerBase trailer) {
        ((Buffer) buffer).clear();
        buffer.putInt(Defaults.trailerTag);
        buffer.putLong(id);
        buffer.putInt(trailer.value);
        buffer.put((byte) trailer.kind);
        buffer.put((byte) trailer.flags);
        buffer.put(trailer.data);
    }
}
