package one.transport.core;

import one.transport.core.packet.BufferSlice;

 /**
     * Represents an incoming buffer slice.
     * 
     */
public class InboundFrame extends BufferSlice {
    /**
     * FrameParser checks closed first, then flush, then endOfStream.
     */
    public boolean endOfStream;
    public boolean flush;
    public boolean closed;
}
