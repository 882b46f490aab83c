/*
 * Shares one load per key among callers: get registers a pending entry, and only the caller that
 * wins putIfAbsent runs it on the executor. The subclass's load reports through the callback,
 * whose success or failure settles the future every waiter holds. A key stays pending, returning
 * the same future, until onComplete removes its entry.
 */
package one.transport.collect;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import one.transport.concurrent.DefaultPromise;
import one.transport.concurrent.Listenable;
import one.transport.concurrent.Promise;

public abstract class LoadingCache<K, V> {
    private final ConcurrentMap<K, PendingLoad> pending = new ConcurrentHashMap<K, PendingLoad>();
    private final Executor executor;

    public LoadingCache(Executor executor) {
        this.executor = executor;
    }

    public Listenable<V> get(K key) {
        // A new load is allocated on every call but used only if no entry exists.
        PendingLoad load = new PendingLoad(key);
        PendingLoad existing = pending.putIfAbsent(key, load);
        if (existing == null) {
            executor.execute(load);
            return load.future;
        } else {
            return existing.future;
        }
    }

    protected abstract void load(K key, Callback<V> callback);

    public interface Callback<V> {

        void onSuccess(V value);

        void onFailure(Throwable cause);

        void onComplete();
    }

    private class PendingLoad implements Runnable, Callback<V> {
        final Promise<V> future = DefaultPromise.create();
        final K key;

        public PendingLoad(K key) {
            this.key = key;
        }

        @Override
        public void onSuccess(V value) {
            future.tryValue(value);
        }

        @Override
        public void onFailure(Throwable cause) {
            future.tryException(cause);
        }

        @Override
        public void onComplete() {
            // Two-argument remove drops the entry only if it still maps to this load, leaving a
            // newer load for the key alone.
            pending.remove(key, this);
        }

        @Override
        public void run() {
            load(key, this);
        }
    }
}
