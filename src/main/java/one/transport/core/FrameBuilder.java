/*
 * Computes forward error correction payloads for a group of data packets. The caller sets frames
 * and payloads before run, and the length of payloads fixes how many payloads are built. run feeds
 * each frame's first, second, encoded flags and data into one ConstantFeeder per payload slot,
 * then fills each slot with its feeder's buffer, tagged with the index after the last frame, the
 * frame count and the slot number. Finally it hands itself to callback as a one-element array, so
 * the receiver reads the results from this object and matches it by sequence.
 */
package one.transport.core;

import one.transport.concurrent.Sink;
import one.transport.erasure.ErasureCodec;
import one.transport.core.packet.DataPacket;
import one.transport.core.packet.TrailerBase;

/**
 * Builds a set of forward error correction segments.
 * 
 */
class FrameBuilder implements Runnable {
    // passed
    public final long sequence;
    /**
     * Must hold at least one frame, because run reads the index of the last element.
     */
    public DataPacket[] frames;
    /**
     * Its length sets the number of payloads; each slot is overwritten by run.
     */
    public TrailerBase[] payloads;
    
    private final Sink<Object[]> callback;
    
    /**
     * Creates a new FrameBuilder instance.
     * 
     * @param sequence the sequence number
     */
    public FrameBuilder(long sequence, Sink<Object[]> callback) {
        this.sequence = sequence;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        DataPacket[] frames = this.frames;
        TrailerBase[] payloads = this.payloads;
        
        // error correction shares
        int wc = payloads.length;
        ErasureCodec.ConstantFeeder[] collectors = new ErasureCodec.ConstantFeeder[wc];
        
        // create collectors
        for (int i = 0; i < wc; i++) {
            // Each feeder is given its own slot number i, which is also what the slot's flags
            // record below.
            collectors[i] = new ErasureCodec.ConstantFeeder(i);
        }
        
        // generate context for shares
        for (DataPacket frame : frames) {
            for (int i = 0; i < wc; i++) {
                ErasureCodec.ConstantFeeder collector = collectors[i];
                collector.updateShort(frame.first);
                collector.updateShort(frame.second);
                collector.updateByte(DataPacket.encodeFlags(frame));
                collector.updateBytes(frame.data, frame.offset, frame.length);
                // Called once per frame for each feeder, after all of that frame's bytes have been
                // added.
                collector.feedCoefficient();
            }
        }
        
        // index following the last frame
        int fi = frames[frames.length - 1].index + 1;
        
        // compute shares
        for (int i = 0; i < wc; i++) {
            TrailerBase payload = new TrailerBase();
            ErasureCodec.ConstantFeeder collector = collectors[i];
            payload.data = collector.getBuffer();
            // For frames with indices 10 to 13, value is 14 and kind is 4.
            payload.value = fi;
            payload.kind = (short) frames.length;
            // The cast through byte keeps the low 8 bits sign-extended, so slot 200 is stored as
            // -56.
            payload.flags = (short) (byte) i;
            
            payloads[i] = payload;
        }
        
        callback.offer(new Object[] { this });
    }
}
