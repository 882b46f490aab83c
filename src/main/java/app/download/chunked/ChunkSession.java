package app.download.chunked;

/**
 * What the workers of one download share once the first response told the file's size: the
 * ranges still to fetch, handed out in order, and the bytes written so far.
 */
final class ChunkSession {
    private final long total;
    private final int chunkSize;
    private long nextOffset;
    private long transferred;

    /**
     * @param firstChunkEnd last byte of the range the first worker already fetches
     */
    ChunkSession(long total, int chunkSize, long firstChunkEnd) {
        this.total = total;
        this.chunkSize = chunkSize;
        this.nextOffset = firstChunkEnd + 1;
    }

    /** The next range to fetch as {start, end} (inclusive), or null when every range is taken. */
    long[] nextRange() {
        if (nextOffset >= total) {
            return null;
        }
        long start = nextOffset;
        long end = Math.min(total, start + chunkSize) - 1;
        nextOffset = end + 1;
        return new long[]{start, end};
    }

    void addTransferred(long bytes) {
        transferred += bytes;
    }

    long getTransferred() {
        return transferred;
    }

    boolean isComplete() {
        return transferred >= total;
    }
}
