/*
 * Holds the counts and the id words that ListPacket writes and reads.
 */
package one.transport.core.packet;

public class ListBody {
    public int count;

    public int total;

    public long[] ids;
}
