/*
 * Recovers lost data packets in a group from error correction payloads like those FrameBuilder
 * computes. The caller sets headers, with null for each missing packet, payloads in order, and
 * baseId, then calls run. run pairs each null slot with the next payload and records a Share of
 * the slot and the payload flags, then builds a decoding matrix. It feeds every segment into one
 * ArrayFeeder per missing slot: payload bytes where a packet is missing, and the packet's first,
 * second, flags byte and data where it is present. Each feeder's buffer is parsed back into a
 * DataPacket, stored in both headers and results, and the object then offers itself to callback.
 */
package one.transport.core;

import java.util.ArrayList;
import java.util.List;
import one.transport.concurrent.Sink;
import one.transport.erasure.ErasureCodec;
import one.transport.core.packet.DataPacket;
import one.transport.core.packet.TrailerBase;
import one.transport.util.BigEndianCodec;

/**
 * Rebuilds missing data packets from forward error correction payloads.
 * 
 */
public class FrameEncoder implements Runnable {
    // passed
    public final long sequence;
    /**
     * Null entries mark lost packets, and run writes the recovered packets back into those
     * entries.
     */
    public DataPacket[] headers;
    /**
     * Read in order, one for each null header; fewer payloads than nulls throws
     * ArrayIndexOutOfBoundsException.
     */
    public TrailerBase[] payloads;
    /**
     * Index of headers[0]; a recovered packet's index is baseId plus its slot.
     */
    public int baseId;
    
    // result
    public DataPacket[] results;
    private final Sink<Object[]> callback;
    
    /**
     * Creates a new FrameEncoder instance.
     * 
     * @param sequence the sequence number
     */
    public FrameEncoder(long sequence, Sink<Object[]> callback) {
        this.sequence = sequence;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        DataPacket[] headers = this.headers;
        int bc = headers.length;
        TrailerBase[] payloads = this.payloads;
        
        List<ErasureCodec.Share> shares = new ArrayList<>();
        Object[] segments = new Object[bc];
        int pos = 0;
        
        // update missing shares index
        for (int i = 0; i < bc; i++) {
            DataPacket header = headers[i];
            
            if (header == null) {
                TrailerBase payload = payloads[pos];
                // The payload's flags give the share number it was built for.
                shares.add(new ErasureCodec.Share(i, payload.flags));
                segments[i] = payload;
                ++pos;
            } else {
                segments[i] = header;
            }
        }
        
        int wc = shares.size();
        ErasureCodec.ArrayFeeder[] collectors = new ErasureCodec.ArrayFeeder[wc];
        
        // The rows are taken in order, one per feeder, matching the order of shares.
        byte[][] vm = ErasureCodec.buildMatrix(bc, shares);
        
        // In this case no results are set and callback is never called.
        if (vm == null) {
            return;
        }
        
        pos = 0;
        
        for (byte[] m : vm) {
            collectors[pos] = new ErasureCodec.ArrayFeeder(m);
            ++pos;
        }
        
        // compute recovery shares
        for (int i = 0; i < bc; i++) {
            Object o = segments[i];
            
            // Each feeder calls feedNext once per slot i, whether the slot holds a payload or a
            // present packet, so all feeders advance in step.
            if (o instanceof TrailerBase) {
                TrailerBase payload = (TrailerBase) o;
                
                for (int j = 0; j < wc; j++) {
                    ErasureCodec.ArrayFeeder feeder = collectors[j];
                    feeder.feedNext();
                    feeder.updateBytes(payload.data, 0, payload.data.length);
                }
            } else if (o instanceof DataPacket) {
                DataPacket header = (DataPacket) o;
                
                for (int j = 0; j < wc; j++) {
                    ErasureCodec.ArrayFeeder feeder = collectors[j];
                    feeder.feedNext();
                    feeder.updateShort(header.first);
                    feeder.updateShort(header.second);
                    feeder.updateByte(DataPacket.encodeFlags(header));
                    feeder.updateBytes(header.data, header.offset, header.length);
                }
            }
        }
        
        results = new DataPacket[wc];
        pos = 0;
        
        // apply shares
        for (ErasureCodec.Share s : shares) {
            int i = s.index;
            
            DataPacket header = new DataPacket();
            byte[] data = collectors[pos].getBuffer();
            
            // Bytes 0 to 1 give first, 2 to 3 give second, byte 4 the flags, and the data starts
            // at 5, in the same order fed for present packets; a 105-byte buffer gives a data
            // length of 100.
            header.first = BigEndianCodec.readShort(data, 0);
            header.second = BigEndianCodec.readShort(data, 2);
            DataPacket.applyFlags(header, data[4]);
            header.data = data;
            header.offset = 5;
            header.length = data.length - header.offset;
            // For example, baseId 40 and slot 2 give index 42.
            header.index = baseId + i;
            
            headers[i] = header;
            results[pos] = header;
            ++pos;
        }
        
        // The receiver gets the results from this object through the one-element array.
        callback.offer(new Object[] { this });
    }
}
