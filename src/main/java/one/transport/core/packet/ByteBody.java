/*
 * Holds the count and kind fields that BytePacket writes and reads.
 */
package one.transport.core.packet;

public class ByteBody {

    public int count;

    public byte kind;
}
