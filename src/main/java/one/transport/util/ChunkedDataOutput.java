/*
 * Growable big-endian byte sink whose buffer never moves when it grows: the full buffer is filed
 * into the chunks array and a new buffer twice its size takes over, so sizes run 32, 64, 128 and
 * so on. Filed chunks are always completely full, which lets size, toByteArray and writeTo use
 * each chunk's whole length. Only the integer parts of DataOutput are supported, plus a var-int
 * writer; char, float, double and string writes throw UnsupportedOperationException.
 */
package one.transport.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ChunkedDataOutput extends OutputStream implements DataOutput {

    private static final byte[][] EMPTY_CHUNKS = new byte[0][];
    // previous chunks
    private byte[][] chunks = EMPTY_CHUNKS;
    /**
     * Counts the filed chunks; chunkedSize is the sum of their lengths, and bufferPos is the fill
     * level of the current buffer.
     */
    private byte chunkCount = 0;
    private int chunkedSize = 0;
    // current chunk
    private byte[] buffer;
    private int bufferPos = 0;

    public ChunkedDataOutput() {
        this.buffer = new byte[32];
    }

    private void startChunk(int newChunkSize) {
        // The slot array grows by 8 entries each time it fills up.
        final byte pos = chunkCount;
        chunkCount++;
        if (pos == chunks.length)
            chunks = Arrays.copyOf(chunks, pos + 8);
        chunks[pos] = buffer;
        // The whole length is counted because every caller invokes this only once the buffer is
        // full.
        chunkedSize += buffer.length;
        buffer = new byte[newChunkSize];
        bufferPos = 0;
    }

    private void grow() {
        startChunk(buffer.length << 1);
    }

    @Override
    public void write(int b) {
        // With a full 32-byte buffer, the next byte files it and goes into a new 64-byte buffer.
        if (bufferPos == buffer.length)
            grow();
        buffer[bufferPos++] = (byte) b;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // The current buffer is filled first, then grown until the rest fits; a zero length copies
        // nothing and returns.
        do {
            final int avail = buffer.length - bufferPos;
            final int copyLen = Math.min(avail, len);
            System.arraycopy(b, off, buffer, bufferPos, copyLen);
            off += copyLen;
            len -= copyLen;
            bufferPos += copyLen;
            if (len <= 0)
                return;
            grow();
        } while (true);
    }

    /**
     * Keeps the current, largest buffer for reuse and nulls the filed slots so those arrays can be
     * collected.
     */
    public void reset() {
        Arrays.fill(chunks, 0, chunkCount, null);
        chunkCount = 0;
        chunkedSize = 0;
        bufferPos = 0;
    }

    public void writeTo(ChunkedDataOutput other) {
        // toCopy holds the bytes not yet moved and sizes any chunk this method has to start in
        // other.
        int toCopy = chunkedSize + bufferPos;
        for (int i = 0; ; i++) {
            final byte[] data;
            final int len;
            if (i < chunkCount) {
                data = chunks[i];
                len = data.length;
            } else if (i == chunkCount) {
                data = buffer;
                len = bufferPos;
            } else {
                break;
            }
            final int avail = other.buffer.length - other.bufferPos;
            final int copyLen = Math.min(avail, len);
            System.arraycopy(
                    data, 0,
                    other.buffer, other.bufferPos,
                    copyLen);
            other.bufferPos += copyLen;
            toCopy -= copyLen;

            // Example: other has 30 of 32 bytes used and the source piece has 10 bytes, so 2 are
            // copied and toCopy drops from 10 to 8; max(8, 64) = 64 rounds to a 64-byte chunk that
            // takes the remaining 8.
            if (copyLen < len) {
                // grow the chunk
                final int a = Math.max(toCopy, other.buffer.length << 1);
                // Rounds a up to a power of two, so the remainder of the current piece always fits
                // in the new chunk.
                other.startChunk(Integer.highestOneBit(a - 1) << 1);
                final int moreLen = len - copyLen;
                System.arraycopy(
                        data, copyLen,
                        other.buffer, other.bufferPos,
                        moreLen);
                other.bufferPos += moreLen;
                toCopy -= moreLen;
            }
        }
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public byte[] toByteArray() {
        // Chunks are copied in filing order, then the used part of the current buffer.
        final byte[] r = new byte[chunkedSize + bufferPos];
        int off = 0;
        for (int i = 0; i < chunkCount; i++) {
            final byte[] chunk = chunks[i];
            System.arraycopy(chunk, 0, r, off, chunk.length);
            off += chunk.length;
        }
        System.arraycopy(buffer, 0, r, off, bufferPos);
        return r;
    }

    public int size() {
        return chunkedSize + bufferPos;
    }

    @Override
    public void writeBoolean(boolean v) {
        write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) {
        write(v);
    }

    @Override
    public void writeShort(int v) {
        // write keeps only the low 8 bits, so the high byte goes first.
        write(v >> 8);
        write(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeInt(int v) {
        write(v >> 24);
        write(v >> 16);
        write(v >> 8);
        write(v);
    }

    public void writeVarInt(int v) {
        // The unsigned shift ends the loop for negative values too; they always take 5 bytes.
        while ((v & ~0x7FL) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        writeByte(v & 0x7F);
    }

    @Override
    public void writeLong(long v) {
        write((int) (v >> 56));
        write((int) (v >> 48));
        write((int) (v >> 40));
        write((int) (v >> 32));
        int l = (int) v;
        write(l >> 24);
        write(l >> 16);
        write(l >> 8);
        write(l);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeDouble(double v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeBytes(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeChars(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeUTF(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

}
