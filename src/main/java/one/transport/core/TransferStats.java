/*
 * Public mutable counters of frames, bytes, drops, retries and errors, with no synchronization.
 */
package one.transport.core;

public class TransferStats {
    public int sentFrames;
    public int receivedFrames;
    public int sentBytes;
    public int receivedBytes;
    public int droppedFrames;
    public int retryCount;
    public int errorCount;
}
