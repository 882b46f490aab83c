/*
 * Wraps a replaceable list of frame buffers, reports their total unread bytes, and runs the
 * onRelease hook on the first release call only.
 */
package ru.ok.media.utils;

import java.nio.ByteBuffer;
import java.util.List;

public class FrameBufferHolder {

    private List<ByteBuffer> buffers;
    /**
     * Volatile so that a release on one thread is visible to later release calls on other threads.
     */
    private volatile boolean released;

    public FrameBufferHolder(List<ByteBuffer> buffers) {
        this.buffers = buffers;
    }

    public List<ByteBuffer> getBuffers() {
        return buffers;
    }

    public void setBuffers(List<ByteBuffer> buffers) {
        this.buffers = buffers;
    }

    public final void release() {
        if (released) {
            return;
        }
        released = true;
        onRelease();
    }

    protected void onRelease() {
        //do nothing
    }

    public int totalRemaining() {
        int r = 0;
        for (ByteBuffer b : buffers) {
            // Sums remaining(), not capacity, so bytes already read are excluded; an empty list
            // gives 0.
            r += b.remaining();
        }
        return r;
    }
}
