package one.transport.core;

/**
 * One received datagram: the bytes, how many are used and who sent them.
 */
public class CacheRecord {
    public final byte[] data;
    public final Ipv4Endpoint sender = new Ipv4Endpoint();
    public int length;

    public CacheRecord() {
        this(1500);
    }

    public CacheRecord(int capacity) {
        this.data = new byte[capacity];
    }
}
