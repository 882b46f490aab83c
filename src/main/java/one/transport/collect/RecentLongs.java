/*
 * Keeps the last values accepted by the filter in a ring, releasing each slot's old value from the
 * filter when overwritten.
 */
package one.transport.collect;

import java.util.Arrays;

/**
 * Remembers a bounded number of recently offered longs.
 */
public final class RecentLongs {
    private final b.a.e.a_2 filter = new b.a.e.a.b_2();
    private long[] ring = new long[8];
    private boolean[] filled = new boolean[8];
    private int index = 0;

    public boolean offer(long value) {
        // A value the filter's b call rejects is neither stored nor counted.
        if (!filter.b(value)) {
            return false;
        }
        // evict the oldest value that this slot held
        if (filled[index]) {
            filter.e_(ring[index]);
        }
        filled[index] = true;
        ring[index] = value;
        if (++index == ring.length) {
            index = 0;
        }
        return true;
    }

    public boolean contains(long value) {
        return filter.a(value);
    }

    public void reserve(int capacity) {
        if (capacity <= 0) {
            return;
        }
        // Rounds down to a power of two and doubles it, e.g. capacity 5 gives 8, so the ring never
        // shrinks.
        int c = Integer.highestOneBit(capacity) << 1;
        if (ring.length < c) {
            ring = Arrays.copyOf(ring, c);
            filled = Arrays.copyOf(filled, c);
        }
    }
}
