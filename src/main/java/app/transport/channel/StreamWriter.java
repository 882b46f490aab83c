/*
 * Queues outgoing stream data in a SendWindow at absolute offsets and writes it into a
 * DatagramSink on flush. write() and skip() turn caller indices into offsets through a running
 * sum, and write() marks the writer as pending. flush() reserves sink space, writes the window's
 * ranges into it, commits, and clears pending.
 */
package app.transport.channel;

import app.transport.channel.sequence.SequenceNumber;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import app.util.error.StateException;

public class StreamWriter {
    private final SendWindow sendWindow;
    private long offset;
    private int lastIndex;
    private boolean pending;
    private final int streamId;

    public StreamWriter(int streamId, AtomicLong counter, int capacity) {
        sendWindow = new SendWindow(counter, capacity);
        this.streamId = streamId;
    }

    public void write(int index, ByteBuffer data) throws StateException {
        sendWindow.insert(this.toOffset(index), data);
        pending = true;
    }

    public boolean hasUndelivered() {
        return sendWindow.hasUndelivered();
    }

    public boolean drainInto(ByteBuffer target) {
        return sendWindow.drainInto(target);
    }

    public boolean hasContiguousBytes(int count) {
        return sendWindow.hasContiguousBytes(count);
    }

    public boolean startsAtNextOffset() {
        return sendWindow.startsAtNextOffset();
    }

    public void skip(int index) {
        sendWindow.skipTo(this.toOffset(index));
    }

    // Converts an index into an absolute offset by accumulating the distance from the previous index
    private long toOffset(int index) {
        // With lastIndex 3 and offset 100, index 7 gives offset 104; only the difference between
        // consecutive indices matters.
        offset += (long)(index - lastIndex);
        lastIndex = index;
        return offset;
    }

    public void flush(DatagramSink sink) throws IOException, StateException {
        // skip() alone never sets pending, so flush writes nothing until data has been written.
        if(!pending) return;
        SequenceNumber sequence = new SequenceNumber(streamId);
        // The reservation is capped at the sink's free space minus the sequence number's encoded
        // length.
        ByteBuffer buffer = sink.reserve(sequence, false, Math.min(sendWindow.encodedSize(), sink.available() - sequence.encodedLength()));
        sendWindow.writeRanges(buffer);
        sink.commit();
        pending = false;
    }

    protected void verify() throws StateException {
    }
}
