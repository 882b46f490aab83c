package one.transport.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Output stream which starts with a pooled preallocated byte array and grows it when needed.
 */
public class PooledOutputStream extends OutputStream {

    private int count = 0;
    /**
     * Set once the buffer outgrows the acquired one; only a grown buffer is stored back on close.
     */
    private boolean borrowed = false;
    private byte[] buffer;

    public PooledOutputStream() {
        this.buffer = ThreadLocalBuffers.acquire();
    }

    public byte[] toByteArray() {
        // Closing may store the buffer as the thread's cache, so the caller gets a copy.
        close();
        return Arrays.copyOf(buffer, count);
    }

    @Override
    public void write(int b) throws IOException {
        ensureCapacity(1)[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        System.arraycopy(b, off, ensureCapacity(len), count, len);
        count += len;
    }

    @Override
    public void close() {
        if (borrowed) {
            borrowed = false;
            ThreadLocalBuffers.store(buffer);
        }
    }

    private byte[] ensureCapacity(int required) {
        int allocLen = count + required;
        final byte[] buffer = this.buffer;
        if (allocLen <= buffer.length)
            return buffer;
        borrowed = true;
        // grow to the next power of two above the required size
        return this.buffer = Arrays.copyOf(buffer,
                Integer.highestOneBit(allocLen) << 1);
    }
}
