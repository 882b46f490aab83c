/*
 * Keeps items in an ArrayList ordered by ascending timestamp, and uses one binary search both to
 * place new items and to find existing ones. Items that share a timestamp sit next to each other
 * in no set order, and rowId tells them apart. indexOf and remove therefore scan that run of equal
 * timestamps for a matching rowId.
 */
package ru.pelraro.libverify.storage.smsdb;

import java.util.ArrayList;

class LongSortedArray<T extends LongSortedArray.SortedItem> {
    interface SortedItem {
        long rowId();

        long timestamp();
    }

    private final ArrayList<T> items = new ArrayList<>();

    int size() {
        return items.size();
    }

    /**
     * Returns the negative search result when no item has the timestamp, and -1 when some items do
     * but none has the rowId.
     */
    int indexOf(final T item) {
        final long timestamp = item.timestamp();
        final int index = binarySearch(timestamp);
        if (index < 0) {
            return index;
        }

        // The binary search may land anywhere inside the run of equal timestamps, so both
        // directions are scanned.
        for (int i = index; i < items.size(); ++i) {
            final T t = items.get(i);
            if (t.timestamp() != timestamp) {
                break;
            }
            if (t.rowId() == item.rowId()) {
                return i;
            }
        }

        for (int i = index - 1; i >= 0; --i) {
            final T t = items.get(i);
            if (t.timestamp() != timestamp) {
                break;
            }
            if (t.rowId() == item.rowId()) {
                return i;
            }
        }

        return -1;
    }

    T get(final int i) {
        return items.get(i);
    }

    int insert(final T item) {
        int i = binarySearch(item.timestamp());
        if (i < 0) {
            // Turns the encoded insertion point back into an index: for timestamps 10, 20, 30,
            // searching 25 returns -3, which gives 2.
            i = -i - 1;
            if (i == items.size()) {
                items.add(item);
                return i;
            }
        }
        items.add(i, item);
        return i;
    }

    void remove(final T item) {
        final int i = indexOf(item);
        if (i >= 0) {
            items.remove(i);
        }
    }

    @Override
    public String toString() {
        return "LongSortedArray{" +
                "items=" + items +
                '}';
    }

    // Returns the index of an item with the given timestamp, or -(insertion point + 1) if there is none.
    private int binarySearch(final long timestamp) {
        int low = 0;
        int high = items.size() - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final T midVal = items.get(mid);
            final long midTimestamp = midVal.timestamp();
            if (midTimestamp < timestamp) {
                low = mid + 1;
            } else if (midTimestamp > timestamp) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }
}
