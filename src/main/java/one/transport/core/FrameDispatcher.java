/*
 * Puts incoming data packets back in order per stream and turns them into a chain of
 * InboundFrames. dispatch keys a StreamState by the packet's first field; each state is a heap
 * ordered by index, and it releases packets only while the head's second field equals the next
 * expected sequence, so a gap holds back every later packet. On the first packet it releases, a
 * state creates a Settable and passes it to connection.send, and each released packet is then set
 * into the current link together with a fresh next link. States with nothing buffered and no open
 * output are dropped after each dispatch, and closeAll pushes one shared closed frame into every
 * open output and then clears all states.
 */
package one.transport.core;

import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Settable;
import one.transport.core.packet.DataPacket;
import one.transport.collect.PriorityHeap;

/**
 * Organises multiplexing of frames per stream.
 * 
 */
class FrameDispatcher {
    /**
     * A single instance with only closed set, shared by every stream that closeAll ends.
     */
    private static final InboundFrame closeFrame;
    
    static {
        closeFrame = new InboundFrame();
        closeFrame.closed = true;
    }
    
    private final b.a.c.a.c_2<StreamState> streams = new b.a.c.a.c_2<>();
    private final FrameSink connection;
    
    /**
     * Creates a new FrameDispatcher instance.
     * 
     * @param connection the connection
     */
    public FrameDispatcher(FrameSink connection) {
        this.connection = connection;
    }
    
    /**
     * Dispatches a frame header.
     * 
     * @param header the frame header
     */
    public void dispatch(DataPacket header) {
        short id = header.first;
        
        /* get frame stream state */
        StreamState state = streams.b(id);
        
        // create a new state
        if (state == null) {
            streams.a(id, state = new StreamState());
        }
        
        state.deliver(header);
        
        /* remove empty states */
        if (state.size() == 0 && state.output == null) {
            streams.b_(id);
        }
    }
    
    public void closeAll() {
        b.a.b.f_2<StreamState> i = streams.d();
        
        while (i.hasNext()) {
            i.a();
            
            Settable<InboundFrame> sink = i.c().output;
            
            // A state that never released a packet has no output and gets no close frame.
            if (sink != null) {
                ChainUtil.setValue(sink, closeFrame);
            }
        }
        
        streams.clear();
    }
    
    private class StreamState extends PriorityHeap<DataPacket> {
        Settable<InboundFrame> output = null;
        short nextSeq = 0;
        
        /**
         * Delivers a frame header.
         * 
         * @param header the frame header
         */
        void deliver(DataPacket header) {
            add(header);
            
            // The heap is ordered by index, but release is gated on second, so a head whose
            // sequence does not match blocks everything behind it.
            while ((header = peek()) != null && header.second == nextSeq) {
                if (output == null) {
                    // open connection with callback
                    output = ChainUtil.newSettable();
                    // send is called once per stream run, with the output link passed before any
                    // frame is set into it.
                    connection.send(header.first, output);
                }
                
                poll();
                
                ++nextSeq;
                
                InboundFrame frame = new InboundFrame();
                frame.data = header.data;
                frame.offset = header.offset;
                frame.length = header.length;
                // The packet's bodyless flag becomes flush, and urgent becomes endOfStream.
                frame.flush = header.bodyless;
                frame.endOfStream = header.urgent;
                
                // trim trailing zero bytes and one 0xFF marker
                while (frame.length > 0) {
                    // For data ending in 41 FF 00 00, only 41 is kept, and a frame of all zeros
                    // ends with length 0.
                    byte data = frame.data[frame.offset + frame.length - 1];
                    
                    if (data == 0) {
                        frame.length--;
                    } else if (data == -1){
                        frame.length--;
                        break;
                    } else {
                        break;
                    }
                }
                
                // pass the frame on and chain the next one
                output.set(frame, output = ChainUtil.newSettable());
                
                
                // end stream
                if (frame.endOfStream) {
                    // A later run on the same id starts again at sequence 0, with a new output and
                    // another connection.send.
                    output = null;
                    nextSeq = 0;
                }
            }
        }

        @Override
        protected int compare(DataPacket o1, DataPacket o2) {
            // Orders packets by ascending index.
            return o1.index - o2.index;
        }
        
    }
}
