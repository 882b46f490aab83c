package app.transport.channel;

import app.util.BufferCopier;
import app.util.error.StateException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SendWindow buffers segments by their offset, drops bytes that are already
 * buffered or were already handed out, and hands the bytes out in order.
 */
public class SendWindow {

    /**
     * Upper limit for the shared bufferedBytes total, checked only when new bytes are stored.
     */
    private final long maxBytes;
    /**
     * Counter that may be shared with other windows. Every byte stored in or removed from segments
     * is added to or subtracted from it here.
     */
    private final AtomicLong bufferedBytes;
    /**
     * Next offset to hand out
     */
    private long nextOffset;
    /**
     * Value of nextOffset after the last drain
     */
    private long deliveredOffset;
    /**
     * Buffered segments by their start offset
     */
    private TreeMap<Long, ByteBuffer> segments = new TreeMap<>();

    public SendWindow(AtomicLong bufferedBytes, long maxBytes) {
        this.bufferedBytes = bufferedBytes;
        this.maxBytes = maxBytes;
    }

    /**
     * Writes a new segment into the sequence of received segments
     */
    public void insert(long start, ByteBuffer buf) throws StateException {
        // Bytes below nextOffset were already handed out. A segment ending at or before nextOffset
        // is dropped. Otherwise its head is skipped: start 90 with 20 bytes and nextOffset 100
        // moves the position by 10 and sets start to 100.
        if (start < nextOffset) {
            if (buf.remaining() + start <= nextOffset) {
                return;
            }
            ((Buffer) buf).position(buf.position() + (int) (nextOffset - start));
            start = nextOffset;
        }

        // Find segments covering this range
        Map.Entry<Long, ByteBuffer> firstEntry = segments.floorEntry(start);
        // With no segment at or below start, the scan begins at offset 0, so it sees every key
        // below the new segment's end.
        Long firstPos = firstEntry == null ? 0 : firstEntry.getKey();
        SortedMap<Long, ByteBuffer> subMap =
                segments.subMap(firstPos, (long) (start + buf.remaining()));
        // The loop and the copy move buf's position. It is put back at the end so the caller sees
        // buf unchanged.
        int initialPosition = buf.position();
        int initialLimit = buf.limit();
        long covered = 0;

        // Iterate through covered sequences
        Iterator<Map.Entry<Long, ByteBuffer>> it = subMap.entrySet().iterator();
        while (it.hasNext() && buf.remaining() > 0) {
            Map.Entry<Long, ByteBuffer> e = it.next();
            long curStart = e.getKey();
            long curEnd = e.getKey() + e.getValue().remaining();

            if (curStart <= start) { // Current covers us fully or overlaps with start
                if (curEnd <= start) { // Overlap in the boundaries
                    continue;
                }
                if (curEnd >= buf.remaining() + start) { // Current sequence covers us fully
                    return;
                } else { // Cut the beginning off
                    // Skip the part already held: existing 100..130 and new 110..150 skips 20
                    // bytes and moves start to 130.
                    int cutBuffer = Math.min(buf.remaining(), (int) (curEnd - start));
                    ((Buffer) buf).position(buf.position() + cutBuffer);
                    start += cutBuffer;
                }
            } else { // Current overlaps with start or the end
                if (curEnd <= buf.remaining() + start) { // Remove duplicate buffer
                    // An existing segment lying wholly inside the new range is replaced by it once
                    // the copy is stored. Its bytes are then counted only with the copy.
                    covered += curEnd - curStart;
                } else { // Cut the end off with a new small buffer
                    // A segment reaching past the new end stays. The new bytes are trimmed so they
                    // stop where it begins.
                    long cutSize = curStart - start; // Size before next segment
                    ((Buffer) buf).limit(buf.position() + (int) (cutSize));
                }
            }
        }

        // Copy to new buffer
        int newRange = buf.remaining();
        if (newRange > 0) {
            // The count is raised before the limit check. When the check throws, the raised count
            // is taken back and nothing is stored or removed.
            long newTotal = bufferedBytes.addAndGet(newRange - covered);
            if (newTotal > maxBytes) {
                bufferedBytes.addAndGet(covered - newRange);
                throw new StateException("Input buffer overflow: total=" + newTotal
                        + " limit=" + maxBytes);
            }
            // The window stores its own copy, so the caller may reuse buf afterwards.
            ByteBuffer cpy = ByteBuffer.allocate(newRange);
            buf.get(cpy.array(), cpy.arrayOffset(), newRange);
            ((Buffer) cpy).rewind();
            segments.subMap(start, start + newRange).clear();
            segments.put(start, cpy);
        }
        // Restore original buffer pointer
        ((Buffer) buf).limit(initialLimit);
        ((Buffer) buf).position(initialPosition);
    }

    /**
     * Checks if there are segments starting from nextOffset that can be delivered
     */
    public boolean startsAtNextOffset() {
        Map.Entry<Long, ByteBuffer> firstSeq = segments.firstEntry();
        return firstSeq != null && firstSeq.getKey() == nextOffset;
    }

    /**
     * True when at least n bytes follow nextOffset without a gap; n <= 0 is always true. Segments
     * at 0 (5 bytes) and 5 (4 bytes) with nextOffset 0 give true for 9 and false for 10.
     */
    public boolean hasContiguousBytes(int n) {
        if (n <= 0) {
            return true;
        }

        long consumed = 0;
        long expectedStart = nextOffset;
        for (Map.Entry<Long, ByteBuffer> seg : segments.entrySet()) {
            if (seg.getKey() != expectedStart) {
                break;
            }
            int segSize = seg.getValue().remaining();
            consumed += segSize;
            expectedStart += segSize;
            if (consumed >= n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the variable nextOffset has changed since the last delivery
     */
    public boolean hasUndelivered() {
        // Only drainInto and skipTo move nextOffset, and only drainInto catches deliveredOffset
        // up. So this is true after a skipTo until the next drain.
        return deliveredOffset != nextOffset;
    }

    /**
     * Reads bytes to output buffer
     */
    public boolean drainInto(ByteBuffer output) {
        // Copies contiguous bytes from nextOffset until output is full or a gap is hit. It returns
        // whether nextOffset had moved since the last drain, judged before this drain's bytes.
        long deliv = nextOffset;
        boolean hadUndelivered = deliveredOffset != deliv;
        Iterator<Map.Entry<Long, ByteBuffer>> segIter = segments.entrySet().iterator();
        while (output.remaining() > 0 && segIter.hasNext()) {
            Map.Entry<Long, ByteBuffer> seg = segIter.next();
            if (seg.getKey() != nextOffset) {
                break;
            }
            ByteBuffer buf = seg.getValue();
            int rem = Math.min(output.remaining(), buf.remaining());
            BufferCopier.copy(buf, output, rem);
            nextOffset += rem;
            segIter.remove();
            // A partly read segment is put back under the new nextOffset, so each key stays equal
            // to its first unread byte.
            if (buf.remaining() > 0) {
                segments.put(nextOffset, seg.getValue());
                break;
            }
        }
        deliveredOffset = nextOffset;
        // Only bytes handed out in this call leave the shared count.
        bufferedBytes.addAndGet(-(deliveredOffset - deliv));
        return hadUndelivered;
    }

    /**
     * Deletes all segments before the offset and forwards the internal pointers
     * to the new offset, without transferring any data from the segments
     */
    public void skipTo(long offset) {
        // Offsets at or below nextOffset are ignored. Segments wholly below the offset are
        // dropped. One that straddles it is trimmed and re-keyed at the offset.
        if (offset <= nextOffset) {
            return;
        }
        nextOffset = offset;
        Iterator<Map.Entry<Long, ByteBuffer>> segIter = segments.entrySet().iterator();
        while (segIter.hasNext()) {
            Map.Entry<Long, ByteBuffer> seg = segIter.next();
            long overlap = nextOffset - seg.getKey();
            ByteBuffer buf = seg.getValue();
            if (overlap <= 0) {
                break;
            }
            if (overlap >= buf.remaining()) {
                segIter.remove();
                bufferedBytes.addAndGet(-buf.remaining());
            } else {
                segIter.remove();
                ((Buffer) buf).position(buf.position() + (int) overlap);
                bufferedBytes.addAndGet(-overlap);
                segments.put(nextOffset, buf);
                break;
            }
        }
    }

    public int encodedSize() {
        // Sized as 8 bytes per segment plus 8: 3 segments give 32.
        return (segments.size() + 1) * 8;
    }

    /**
     * Writes ints: for each gap, the run length counted from the previous gap's end (from 0 for
     * the first), then the gap length, then the final run. nextOffset 100 with segments 150(20)
     * and 170(10) writes 100, 50, 30.
     */
    public void writeRanges(ByteBuffer dst) {
        // Write acknowledged ranges
        long curEnd = 0;
        long nextStart = nextOffset;
        for (Map.Entry<Long, ByteBuffer> seg : segments.entrySet()) {
            // 12 bytes are needed for one pair plus the closing int.
            if (dst.remaining() < 12) {
                break;
            }
            long segPos = seg.getKey();
            if (segPos != nextStart) {
                dst.putInt((int) (nextStart - curEnd));
                dst.putInt((int) (segPos - nextStart));
                curEnd = segPos;
            }
            nextStart = segPos + seg.getValue().remaining();
        }
        dst.putInt((int) (nextStart - curEnd));
    }
}
