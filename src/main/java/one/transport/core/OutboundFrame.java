/*
 * An outgoing byte slice with end, flush and close flags, plus helpers that wrap a whole array or
 * build a 4-byte length prefix.
 */
package one.transport.core;

import one.transport.core.packet.BufferSlice;
import one.transport.util.BigEndianCodec;

/**
 * Represents an outgoing buffer slice.
 * 
 */
public class OutboundFrame extends BufferSlice {
    public boolean endOfStream;
    public boolean flush;
    public boolean closed;
    
    public OutboundFrame() { }
    
    public OutboundFrame(byte[] data) {
        this.data = data;
        this.length = data.length;
    }
    
    /**
     * withLength(258) gives a frame holding the bytes 00 00 01 02.
     */
    public static OutboundFrame withLength(int length) {
        byte[] data = new byte[4];
        BigEndianCodec.writeInt(data, length, 0);
        
        return new OutboundFrame(data);
    }
}
