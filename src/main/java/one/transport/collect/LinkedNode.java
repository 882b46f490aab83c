/*
 * Doubly linked list node that splices itself in and out by fixing its neighbours' pointers, so
 * callers hold the nodes directly.
 */
package one.transport.collect;

public class LinkedNode {
    private LinkedNode prev = null;
    private LinkedNode next = null;

    public final LinkedNode getNext() {
        return next;
    }

    public void unlink() {
        detach();
        prev = null;
        next = null;
    }

    private void detach() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
    }

    public void insertBefore(LinkedNode node) {
        node.detach();
        node.prev = prev;
        node.next = this;
        // Requires a non-null prev on this node; the first node of a chain can't take an insertion
        // before it.
        prev.next = node;
        prev = node;
    }

    public static void link(LinkedNode node1, LinkedNode node2) {
        node1.next = node2;
        node2.prev = node1;
    }
}
