/*
 * Wraps a list of ByteBuffers together with a one-time release hook. Subclasses override onRelease
 * to free resources, and release makes sure the hook runs only the first time.
 */
package ru.ok.media.utils;

import java.nio.ByteBuffer;
import java.util.List;

public class BufferHolder {
    private List<ByteBuffer> buffers;
    private volatile boolean released;

    public BufferHolder(List<ByteBuffer> buffers) {
        this.buffers = buffers;
    }

    protected void onRelease() {
    }

    public void setBuffers(List<ByteBuffer> buffers) {
        this.buffers = buffers;
    }

    public List<ByteBuffer> getBuffers() {
        return buffers;
    }

    /**
     * The first call sets the flag and runs onRelease. Every later call returns at once.
     */
    public final void release() {
        if (released) {
            return;
        }
        released = true;
        onRelease();
    }

    /**
     * Sums position-to-limit bytes over all buffers, for example buffers with 100 and 28 remaining
     * give 128.
     */
    public int getRemainingBytes() {
        int size = 0;
        for (ByteBuffer b : buffers) {
            size += b.remaining();
        }
        return size;
    }
}
