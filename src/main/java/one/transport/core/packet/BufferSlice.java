/*
 * Holds a byte range as an array, a start offset and a length.
 */
package one.transport.core.packet;

public class BufferSlice {
    public byte[] data;

    public int offset;

    public int length;
}
