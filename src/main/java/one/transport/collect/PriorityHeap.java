package one.transport.collect;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A lightweight, mutable, priority heap.
 */
public abstract class PriorityHeap<T> {
    /**
     * Array-backed binary min-heap: the item that compare ranks lowest sits at index 0, and the
     * children of k sit at 2k+1 and 2k+2.
     */
    private Object[] heap = new Object[4];
    private int count = 0;

    /**
     * Puts the item into the heap.
     *
     * @param item the item to be put into the heap
     */
    public void add(T item) {
        int count = this.count++;
        if (count == heap.length) {
            // Doubles the array. It starts at 4, so the length never becomes 0.
            heap = Arrays.copyOf(heap, count << 1);
        }
        heap[count] = item;
        siftUp(count);
    }

    /**
     * Retrieves, but does not remove, the head of the heap.
     *
     * @return the head of heap, or {@code null} if the heap is empty.
     */
    public T peek() {
        return count > 0 ? (T) heap[0] : null;
    }

    /**
     * Retrieves and removes the head of the heap.
     *
     * @return the head of the heap.
     * @throws NoSuchElementException if heap is empty.
     */
    public T poll() {
        int count = this.count;
        if (count == 0) {
            throw new NoSuchElementException();
        }
        Object[] heap = this.heap;
        Object result = heap[0];
        // Moving the last item to the root and sifting it down keeps the array dense. The vacated
        // tail slot is cleared below.
        count--;
        this.count = count;
        if (count != 0) {
            heap[0] = heap[count];
            siftDown(0);
        }
        heap[count] = null; // for GC
        return (T) result;
    }

    public int size() {
        return count;
    }

    private void siftUp(int k) {
        Object key = heap[k];
        while (k > 0) {
            // Both index 3 and index 4 give parent 1.
            int parent = (k - 1) >> 1;
            Object e = heap[parent];
            // An item never rises past a parent that compares equal.
            if (compare((T) key, (T) e) >= 0) {
                break;
            }
            heap[k] = e;
            k = parent;
        }
        heap[k] = key;
    }

    private void siftDown(int k) {
        Object key = heap[k];
        while (true) {
            int left = (k << 1) + 1;
            int right = left + 1;

            if (left >= count) {
                break;
            }

            // Picks the smaller child, taking the right one on a tie.
            if (right < count && compare((T) heap[left], (T) heap[right]) >= 0) {
                left = right;
            }

            Object e = heap[left];
            if (compare((T) e, (T) key) >= 0) {
                break;
            }
            heap[k] = e;
            k = left;
        }
        heap[k] = key;
    }

    /**
     * Compares its two arguments for order.
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     * equal to, or greater than the second.
     */
    protected abstract int compare(T o1, T o2);
}
