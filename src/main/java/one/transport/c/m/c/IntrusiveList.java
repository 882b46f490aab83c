package one.transport.c.m.c;

import java.util.Iterator;

/**
 * Intrusive collection of elements.
 * Elements should be derived from ListNode.
 *
 * 插入列表
 */
public class IntrusiveList<T extends ListNode> implements Iterable<T> {

    // 可以双向移动 head prev entry next tail
    // head [entry]* tail

    private final ListNode head = new ListNode();
    private final ListNode tail = new ListNode();

    /**
     * head and tail are sentinels that never hold elements, so an insert never has to check for
     * null neighbours.
     */
    public IntrusiveList() {
        head.next = tail;
        tail.prev = head;
    }

    /**
     * 新增 node 节点
     * @param node
     */
    public final void addLast(T node) {
        // 当前存在尾部节点
        if (node.next == tail) {
            // already inserted
            return;
        }

        // 将当前 node 节点从链表中移除
        node.unlink();

        // 插入新节点
        ListNode last = tail.prev;
        // Calling unlink first means a node that sits in this list or in another one is moved
        // here, never linked twice.
        node.next = tail;
        node.prev = last;
        last.next = node;
        tail.prev = node;
    }

    public final boolean isEmpty() {
        return head.next == tail;
    }

    @Override
    public final Iterator<T> iterator() {
        return new NodeIterator();
    }

    private class NodeIterator implements Iterator<T> {
        private ListNode cursor = head.next;

        @Override
        public boolean hasNext() {
            return cursor != tail;
        }

        @Override
        public T next() {
            return nextNode();
        }

        @SuppressWarnings("unchecked")
        public T nextNode() {
            ListNode tmp = cursor;
            cursor = cursor.next;
            // The cast holds because only addLast, which takes T, links nodes between head and
            // tail.
            return (T) tmp;
        }

        @Override
        public void remove() {
            // The node returned by the last next() is cursor.prev, so that is the one detached.
            cursor.prev.unlink();
        }
    }
}
