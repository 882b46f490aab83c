/*
 * Exercises SendWindow, which stores byte segments by stream offset, counts the bytes it holds in
 * a shared AtomicLong checked against a limit, writes the received and missing ranges as ints, and
 * drains the contiguous run from the start into a ByteBuffer. The first test traces reassembly
 * through overlaps and gaps; the second checks that a segment over the limit is refused with
 * StateException and leaves what was already stored untouched.
 */
package app.transport.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.error.StateException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class SendWindowTest {

    /**
     * Each byte's value equals its stream offset (offsets here stay below 100), and the buffer is
     * flipped for reading, so drained output can be checked position by position.
     */
    private static ByteBuffer bytes(int from, int count) {
        ByteBuffer b = ByteBuffer.allocate(count);
        for (int i = 0; i < count; i++) {
            b.put((byte) (from + i));
        }
        b.flip();
        return b;
    }

    /** Out-of-order and overlapping segments come out once, in order; the acks name the gaps. */
    @Test
    public void segmentsReassembleInOrderAndAckRangesNameTheGaps() throws Exception {
        AtomicLong buffered = new AtomicLong();
        SendWindow window = new SendWindow(buffered, 1000);
        window.insert(50, bytes(50, 20));   // 50..70
        window.insert(60, bytes(60, 20));   // overlaps: adds 70..80
        window.insert(90, bytes(90, 10));   // gap 80..90
        window.insert(0, bytes(0, 30));     // 0..30, gap 30..50
        // 20 for 50..70, 10 new for 70..80, 10 for 90..100 and 30 for 0..30 make 70; the overlap
        // at 60..70 is not counted twice.
        assertEquals(70, buffered.get());

        ByteBuffer acks = ByteBuffer.allocate(window.encodedSize());
        window.writeRanges(acks);
        acks.flip();
        // received 0..30, gap 20, received 50..80 (run counted from 50), gap 10, then 90..100
        assertArrayEquals(new int[] {30, 20, 30, 10, 10}, ints(acks));

        // Only offsets 0..30 run without a gap from the start, so 30 bytes are available and 31
        // are not.
        assertTrue(window.hasContiguousBytes(30));
        assertFalse(window.hasContiguousBytes(31));
        ByteBuffer out = ByteBuffer.allocate(100);
        window.drainInto(out);
        assertEquals(30, out.position());
        window.insert(25, bytes(25, 30));   // 30..55 fills the first gap, 25..30 was handed out
        window.insert(80, bytes(80, 10));
        // Once 80..90 fills the last gap, all of 30..100 drains, bringing the output to 100 bytes.
        window.drainInto(out);
        assertEquals(100, out.position());
        for (int i = 0; i < 100; i++) {
            assertEquals(i, out.get(i));
        }
        // Draining brings the count back to zero, so it tracks bytes held, not bytes ever
        // received.
        assertEquals(0, buffered.get());
    }

    /** A segment refused for the limit leaves the segments it covers in place. */
    @Test
    public void refusedSegmentKeepsTheSegmentsItCovers() throws Exception {
        AtomicLong buffered = new AtomicLong();
        // With a limit of 30, the 5 bytes held plus the 35 new bytes of 0..40 would pass it.
        SendWindow window = new SendWindow(buffered, 30);
        window.insert(10, bytes(10, 5));
        try {
            window.insert(0, bytes(0, 40));
            fail();
        } catch (StateException expected) {
        }
        // Still 5 after the refusal: the covered 10..15 segment was neither removed nor recounted.
        assertEquals(5, buffered.get());
        window.insert(0, bytes(0, 10));
        // The new 0..10 plus the kept 10..15 give 15 contiguous bytes.
        assertTrue(window.hasContiguousBytes(15));
    }

    /**
     * Reads the ack buffer back as ints in ByteBuffer's default big-endian order.
     */
    private static int[] ints(ByteBuffer b) {
        int[] r = new int[b.remaining() / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = b.getInt();
        }
        return r;
    }
}
