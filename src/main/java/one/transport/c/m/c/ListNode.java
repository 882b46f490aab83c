package one.transport.c.m.c;

/**
 * Doubly-linked list node.
 * 双向链表节点
 */
public class ListNode {

    ListNode prev;
    ListNode next;

    /**
     * Detaches node from the list.
     * 移除
     */
    public final void unlink() {
        // Either neighbour may be null. A node that is already detached is left unchanged.
        ListNode p = prev;
        ListNode n = next;
        if (p != null) {
            p.next = n;
            prev = null;
        }
        if (n != null) {
            n.prev = p;
            next = null;
        }
    }
}
