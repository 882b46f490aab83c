/*
 * A heap node; cancel does nothing unless it is queued.
 */
package one.transport.c.m.c;

public class HeapEntry {
    BinaryHeap owner;
    int index;
    long deadline;

    public final void cancel() {
        if (owner != null) {
            owner.removeAt(this);
        }
    }
}
