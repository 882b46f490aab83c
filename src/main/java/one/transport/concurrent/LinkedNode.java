/*
 * An immutable singly linked node used by the lock-free stacks, with a shared EMPTY node that
 * marks a stack closed or idle.
 */
package one.transport.concurrent;

public final class LinkedNode<T> {
    @SuppressWarnings("unchecked")
    public static final LinkedNode EMPTY = sentinel();
    private T value;
    private LinkedNode<T> next;

    LinkedNode(T value, LinkedNode<T> next) {
        this.value = value;
        this.next = next;
    }

    public T getValue() {
        return value;
    }

    public LinkedNode<T> getNext() {
        return next;
    }

    private static <T> LinkedNode<T> sentinel() {
        LinkedNode<T> result = new LinkedNode<>(null, null);
        result.next = result;
        return result;
    }
}
