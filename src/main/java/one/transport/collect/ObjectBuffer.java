/*
 * Append-only object array whose drain hands back the filled array and starts a fresh one.
 */
package one.transport.collect;

import java.util.Arrays;

/**
 * ObjectBuffer is an unsynchronized buffer to hold objects.
 */
public final class ObjectBuffer {
    private Object[] items = new Object[4];
    private int size = 0;

    public void add(Object item) {
        int size = this.size++;
        if (size == items.length) {
            items = Arrays.copyOf(items, size << 1);
        }
        items[size] = item;
    }

    public Object[] drain() {
        int size = this.size;
        if (size == 0) {
            return null;
        }
        Object[] items = this.items;
        int length = items.length;
        // Next array grows to 1.5 times the count or shrinks to seven eighths of the old length,
        // at least 4; e.g. size 8, length 16 gives 14.
        size += size >> 1;
        length -= length >> 3;
        this.items = new Object[Math.max(Math.max(size, length), 4)];
        this.size = 0;
        return items;
    }
}
