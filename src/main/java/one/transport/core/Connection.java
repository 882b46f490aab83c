package one.transport.core;

import one.transport.c.chain.Subscribable;
import one.transport.core.packet.DataPacket;

/**
 * Represents a controllable connection.
 * 
 */
interface Connection {
    
    /**
     * Opens a stream.
     * 
     * @param id the stream id
     * @param callback the callback
     * @return a stream handle
     */
    public StreamHandle openStream(short id, Subscribable<OutboundFrame> callback);
    
    /**
     * Reads a frame header.
     * 
     * @return a frame header
     */
    public DataPacket readFrame();
    
    /**
     * Updates the receive window.
     * 
     * @param wnd the window update
     */
    public void updateWindow(int wnd);
    
    /**
     * Closes the connection.
     */
    public void close();
    
    /**
     * Flushes the connection.
     */
    public void flush();
    
    /**
     * A listener for connection changes.
     * 
     */
    public interface ConnectionListener {
        
        /**
         * Called when a stream is reset.
         * 
         * @param streamId stream id that was reset
         */
        public void onStreamReset(short streamId);
        
        /**
         * Called when the connection disconnects.
         */
        public void onDisconnected();
    }
}
