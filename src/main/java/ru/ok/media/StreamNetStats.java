package ru.ok.media;

/**
 * Network counters of a played stream, as reported by PlayerEvents.getStats.
 */
public class StreamNetStats {
    public long bytesReceived;
    public long framesReceived;
    public long framesDropped;
    public long startTimeMs = System.currentTimeMillis();

    /**
     * Average received bitrate since startTimeMs, in bits per second; 0 before any time passed.
     */
    public long getBitrate() {
        long elapsedMs = System.currentTimeMillis() - startTimeMs;
        return elapsedMs > 0 ? bytesReceived * 8000 / elapsedMs : 0;
    }
}
