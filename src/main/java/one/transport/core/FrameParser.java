/*
 * Splits a chain of InboundFrames into length-prefixed segments. Each segment starts with a 4-byte
 * big-endian length: state counts the length bytes still to read, and count holds the length being
 * built, then the data bytes still to come. Data goes to onData as slices over the frame's own
 * array, and one segment may arrive over many calls; onSegmentEnd fires when count reaches zero,
 * so a zero length gives an empty segment. Because state and count persist, length bytes may also
 * straddle frames. After each frame, the closed, flush or endOfStream flag ends parsing with its
 * hooks followed by onAbort; otherwise the parser subscribes itself to the next link.
 */
package one.transport.core;

import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Subscribable;
import one.transport.core.packet.BufferSlice;

/**
 * Provides a general purpose stream parser for processing a data stream.
 * 
 */
public abstract class FrameParser implements Handler2<InboundFrame> {
        // length bytes still to read; 0 while reading segment data
        private byte state = 4;
        /**
         * Is 0 whenever state goes back to 4, so shifting in four new bytes starts from a clean
         * value.
         */
        private int count = 0;

        @Override
        public final void accept(Subscribable<InboundFrame> caller, Link<InboundFrame> frames) {
            InboundFrame frame = frames.getValue();
            
            byte[] data = frame.data;
            int rem = frame.length;
            
            if (rem > 0) {
                // Fast path: when the whole frame fits inside the current segment, the frame
                // itself is passed to onData as the slice.
                if (state == 0 && rem <= count) {
                    onData(frame);
                    
                    if ((count -= rem) == 0) {
                        onSegmentEnd();
                        state = 4;
                    }
                } else {
                    int off = frame.offset;
                    int end = frame.offset + frame.length;
                    
                    do {
                        // reading length
                        if (state > 0) {
                            while (true) {
                                // Bytes 00 00 01 02 give count 258 after four passes.
                                count = (count << 8) | (data[off++] & 0xFF);

                                --state;

                                // Stops after the fourth byte or at the end of the frame; if state
                                // is still above 0, the remaining bytes come from the next frame.
                                if (state <= 0 || off >= end) {
                                    break;
                                }
                            }
                            
                            if (state > 0) {
                                break;
                            }
                            
                            // This happens when the top bit is set, for example FF FF FF FF gives
                            // -1; the return skips both the flag handling and the subscribe.
                            if (count < 0) {
                                // a negative length aborts the stream
                                onAbort();
                                return;
                            }
                            
                            if (count == 0) {
                                onSegmentEnd();
                                state = 4;
                                // continue in a do-while re-checks off < end, so a zero length at
                                // the end of a frame ends the loop.
                                continue;
                            }
                        }
                        
                        // The slice is capped at both the bytes left in the segment and the bytes
                        // left in the frame.
                        int len = Math.min(count, end - off);

                        if (len > 0) {
                            BufferSlice input = new BufferSlice();
                            input.data = data;
                            input.offset = off;
                            input.length = len;
                            onData(input);
                            
                            off += len;
                            
                            if ((count -= len) == 0) {
                                onSegmentEnd();
                                state = 4;
                            }
                        }
                    } while (off < end);
                }
            }
            
            // closed is checked before flush and endOfStream, so a frame with several flags gets
            // only the first matching hooks; any of the three ends parsing.
            if (frame.closed) {
                onClose();
                onAbort();
            } else if (frame.flush) {
                onFlush();
                onAbort();
            } else if (frame.endOfStream) {
                onAbort();
            } else {
                // Only a frame with none of the three flags keeps the parser receiving.
                frames.getNext()
                    .subscribe(this);
            }
        }
        
        /**
         * Called when a segment ends.
         */
        protected abstract void onSegmentEnd();
        
        /**
         * Called when the slice should be consumed.
         * 
         * @param slice the input slice
         */
        protected abstract void onData(BufferSlice slice);
        
        /**
         * Called when the stream is aborted or ends.
         */
        protected void onAbort() { }
        
        /**
         * Called when the stream is flushed.
         */
        protected void onFlush() { }
        
        /**
         * Called when the stream is closed.
         */
        protected void onClose() { }
    }
