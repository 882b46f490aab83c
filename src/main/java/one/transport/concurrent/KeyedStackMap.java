/*
 * A concurrent map from each key to an immutable linked stack of values. push prepends without
 * locks, and peek returns the current top, from which getNext walks to older entries.
 */
package one.transport.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class KeyedStackMap<K, V> {
    private final ConcurrentMap<K, LinkedNode<V>> map = new ConcurrentHashMap<>();

    public LinkedNode<V> push(K key, V value) {
        LinkedNode<V> oldTop;
        LinkedNode<V> push;

        for (; ; ) {
            oldTop = map.get(key);
            push = new LinkedNode<>(value, oldTop);

            // Each try builds a node on the top it saw; replace or putIfAbsent succeeds only if
            // that top is still current, so a racing push forces another try.
            if (oldTop != null) {
                if (map.replace(key, oldTop, push))
                    break;
            } else {
                if (map.putIfAbsent(key, push) == null)
                    break;
            }
        }

        return push;
    }

    /**
     * Returns null for a key that has never been pushed.
     */
    public LinkedNode<V> peek(K key) {
        return map.get(key);
    }
}
