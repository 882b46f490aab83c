/*
 * Keeps one softly referenced scratch array per thread, starting at 1024 bytes. acquire hands out
 * the cached array without removing it, so each acquire by the same thread returns the same array
 * until store replaces it. A larger array is kept by calling store with it. readFully grows the
 * buffer as input arrives and stores the grown one for later calls.
 */
package one.transport.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Objects;

/**
 * A per-thread cache of one softly referenced byte[] buffer.
 * <p>
 * You request and return a byte array to the cache.
 */
public final class ThreadLocalBuffers {

    /**
     * Holds one SoftReference per thread, so the garbage collector may clear the buffer under
     * memory pressure.
     */
    private static final ThreadLocal<SoftBuffer> cache = new ThreadLocal<>();

    public static byte[] acquire() {
        final SoftBuffer softBuf = cache.get();
        if (softBuf == null) {
            final byte[] buf = new byte[1024];
            store(buf);
            return buf;
        }
        byte[] ref = softBuf.get();
        if (ref == null) {
            // The capacity outlives the cleared array, so the replacement is 1024 bytes smaller
            // but at least 1024; for example 4096 gives 3072.
            ref = new byte[Math.max(softBuf.capacity - 1024, 1024)];
            store(ref);
        }
        return ref;
    }

    public static void store(final byte[] buf) {
        Objects.requireNonNull(buf);
        final SoftBuffer softBuf = new SoftBuffer(buf);
        cache.set(softBuf);
    }

    public static byte[] acquireAtLeast(int minimum) {
        byte[] b = acquire();
        if (b.length < minimum) {
            // Adds a quarter for headroom: a minimum of 2000 allocates 2500, which then replaces
            // the cached array.
            b = new byte[minimum + (minimum >> 2)];
            store(b);
        }
        return b;
    }

    private static class SoftBuffer extends SoftReference<byte[]> {

        int capacity;

        SoftBuffer(byte[] buf) {
            super(buf);
            this.capacity = buf.length;
        }

    }

    public static byte[] readFully(InputStream in) throws IOException {
        byte[] buf = ThreadLocalBuffers.acquire();
        int pos = 0;
        boolean swapped = false;

        while (true) {
            // Doubling before each read keeps av above zero, so read returns at least one byte or
            // -1 at end of stream.
            if (pos == buf.length) {
                buf = Arrays.copyOf(buf, buf.length << 1);
                swapped = true;
            }
            final int av = buf.length - pos;
            final int n = in.read(buf, pos, av);
            if (n < 0)
                break;
            pos += n;
        }
        if (swapped)
            ThreadLocalBuffers.store(buf);
        // The result is a fresh copy, so the cached buffer can be reused by the next caller.
        return Arrays.copyOf(buf, pos);
    }
}
