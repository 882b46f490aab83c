/*
 * Wraps a list of byte buffers with a one-shot start hook: runOnce sets a started flag and calls
 * the overridable onStart, and returns early on later calls.
 */
package ru.ok.media.utils;

import java.nio.ByteBuffer;
import java.util.List;

public class BufferBatch {
    private volatile boolean started;
    private List<ByteBuffer> data;

    public BufferBatch(List<ByteBuffer> data) {
        this.data = data;
    }

    public void setBuffers(List<ByteBuffer> data) {
        this.data = data;
    }

    public List<ByteBuffer> getBuffers() {
        return data;
    }

    public final void runOnce() {
        if (started) {
            return;
        }

        started = true;
        onStart();
    }

    public int totalSize() {
        int result = 0;

        for (ByteBuffer buffer : data) {
            // Counts only the bytes between position and limit, so a partly read buffer adds less
            // than its capacity.
            result += buffer.remaining();
        }

        return result;
    }

    protected void onStart() {
        
    }
}
