/*
 * Keeps HeapEntry objects in an array-backed min-heap keyed by deadline, so the earliest one sits
 * at index 0. Each entry stores its owning heap and its slot index, which lets removeAt delete any
 * entry, not only the head. add, poll and HeapEntry.cancel all go through removeAt and the two
 * sift routines, which keep those indexes current.
 */
package one.transport.c.m.c;

import java.util.Arrays;

/**
 * Collection of elements sorted by deadline.
 */
public class BinaryHeap<T extends HeapEntry> {
    /**
     * Starts with four slots and doubles when full; slots from size onward hold null.
     */
    private HeapEntry[] items = new HeapEntry[4];
    private int size = 0;

    public void add(T entry, long deadline) {
        // An entry already in any heap, this one included, is removed first, so adding it again
        // just moves it to the new deadline.
        if (entry.owner != null) {
            ((BinaryHeap<?>) entry.owner).removeAt(entry);
        }

        int index = size++;
        if (index == items.length) {
            items = Arrays.copyOf(items, index << 1);
        }
        items[index] = entry;
        entry.owner = this;
        entry.index = index;
        entry.deadline = deadline;
        siftUp(index);
    }

    public T poll(long time) {
        if (size == 0) {
            return null;
        }

        HeapEntry entry = items[0];
        // Deadlines are compared by subtraction so ordering survives long overflow when the values
        // lie within 2^63 of each other; an entry due exactly at time is returned.
        if (entry.deadline - time > 0) {
            return null;
        }

        removeAt(entry);
        return (T) entry;
    }

    private void siftUp(int i) {
        HeapEntry entry = items[i];
        while (i > 0) {
            int p = (i - 1) >> 1;
            HeapEntry parent = items[p];
            if (parent.deadline - entry.deadline <= 0) {
                break;
            }
            items[i] = parent;
            parent.index = i;
            i = p;
        }
        items[i] = entry;
        entry.index = i;
    }

    private void siftDown(int i) {
        HeapEntry entry = items[i];
        while (true) {
            int l = (i << 1) + 1;
            int r = l + 1;
            if (l >= size) {
                break;
            }
            if (r < size && items[l].deadline - items[r].deadline >= 0) {
                l = r;
            }
            HeapEntry child = items[l];
            if (child.deadline - entry.deadline >= 0) {
                break;
            }
            items[i] = child;
            child.index = i;
            i = l;
        }
        items[i] = entry;
        entry.index = i;
    }

    final void removeAt(HeapEntry entry) {
        entry.owner = null;

        if (entry.index == --size) {
            items[entry.index] = null;
        } else {
            int i = entry.index;
            HeapEntry last = items[size];
            items[size] = null;
            items[i] = last;
            last.index = i;
            // The last entry fills the hole and can break order in only one direction: downward if
            // it is later than the removed entry, otherwise upward.
            if (entry.deadline - last.deadline < 0) {
                siftDown(i);
            } else {
                siftUp(i);
            }
        }
    }
}
