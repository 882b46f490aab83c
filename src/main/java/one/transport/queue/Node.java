/*
 * Queue node: the inherited atomic reference links the next node.
 */
package one.transport.queue;

import java.util.concurrent.atomic.AtomicReference;

class Node extends AtomicReference<Node> {
    Object value;

    public Node(Object value) {
        this.value = value;
    }
}
