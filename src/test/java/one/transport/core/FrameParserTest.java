/*
 * Checks FrameParser on the length-prefixed layout that TransportClient.frame produces. A
 * Collector subclass gathers onData bytes into the current segment, closes the segment on
 * onSegmentEnd, and counts onAbort calls. Frames reach the parser through a chain of Settables:
 * each is set with its frame and the next Settable in line, so the parser subscribes only to the
 * first.
 */
package one.transport.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Settable;
import one.transport.core.packet.BufferSlice;

public class FrameParserTest {

    static class Collector extends FrameParser {
        final List<String> segments = new ArrayList<>();
        final ByteArrayOutputStream current = new ByteArrayOutputStream();
        int aborts;

        @Override
        protected void onSegmentEnd() {
            segments.add(current.toString());
            current.reset();
        }

        @Override
        protected void onData(BufferSlice slice) {
            current.write(slice.data, slice.offset, slice.length);
        }

        @Override
        protected void onAbort() {
            aborts++;
        }
    }

    /**
     * The end index is exclusive, so the frame covers bytes from up to to - 1. The end flag marks
     * the last frame.
     */
    private static InboundFrame frame(byte[] data, int from, int to, boolean end) {
        InboundFrame f = new InboundFrame();
        f.data = data;
        f.offset = from;
        f.length = to - from;
        f.endOfStream = end;
        return f;
    }

    /** The request layout: 4-byte length before each segment, split anywhere across frames. */
    @Test
    public void lengthPrefixedSegmentsSurviveAnySplit() {
        // There are three segments with an empty middle one, so a zero length must still produce a
        // segment.
        byte[] message = TransportClient.frame("trailers".getBytes(), new byte[0], "body!".getBytes());
        for (int cut1 = 1; cut1 < message.length - 1; cut1++) {
            // The second cut is three bytes past the first and clamped, so the third frame always
            // keeps at least one byte.
            int cut2 = Math.min(message.length - 1, cut1 + 3);
            Collector parser = new Collector();
            Settable<InboundFrame> first = ChainUtil.newSettable();
            Settable<InboundFrame> second = ChainUtil.newSettable();
            Settable<InboundFrame> third = ChainUtil.newSettable();
            first.subscribe(parser);
            first.set(frame(message, 0, cut1, false), second);
            second.set(frame(message, cut1, cut2, false), third);
            third.set(frame(message, cut2, message.length, true), ChainUtil.newSettable());
            assertEquals("cut at " + cut1, "[trailers, , body!]", parser.segments.toString());
            // The expected count is one abort even for a complete message, once end of stream
            // arrives.
            assertEquals(1, parser.aborts);
        }

        Collector parser = new Collector();
        Settable<InboundFrame> bad = ChainUtil.newSettable();
        bad.subscribe(parser);
        // A first prefix byte of 0x80 sets the sign bit of the 4-byte length, making it negative.
        // The parser must abort without emitting any segment.
        byte[] negative = {(byte) 0x80, 0, 0, 1, 42};
        bad.set(frame(negative, 0, negative.length, false), ChainUtil.newSettable());
        assertEquals(1, parser.aborts);
        assertEquals(0, parser.segments.size());
    }
}
