/*
 * Appends trace events to a key-value byte buffer, each a coarse timestamp and a tag: 0 at run
 * start, 1 with a length per received chunk, 2 at end.
 */
package one.transport.core;

import one.transport.table.KeyValueWriter;

/**
 * Records timestamped trace events.
 * 
 */
class TimingBuffer extends KeyValueWriter {

    public void grow() {
        writeTag(0);
    }
    
    public void startChunk(int length) {
        writeTag(1);
        writeVarInt(length);
    }
    
    public void writeEnd() {
        writeTag(2);
    }
    
    private void writeTag(int tag) {
        // nanoTime shifted right by 10 counts 1024 ns units, truncated to 32 bits, so it wraps.
        writeInt((int) (System.nanoTime() >>> 10));
        writeByte(tag);
    }
}
