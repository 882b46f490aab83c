/*
 * Binds a listener to its executor so a promise can complete it by storing the result and
 * scheduling itself.
 */
package one.transport.concurrent;

import java.util.concurrent.Executor;
import one.transport.util.Result;

final class ListenerCallback<T> implements Runnable {
    private Result<T> value = null;
    private Executor executor;
    private Listener<T> listener;

    public ListenerCallback(Executor executor, Listener<T> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onComplete(value);
    }

    /**
     * The result must be stored before execute, since run reads it on the executor's thread.
     */
    public void deliver(Result<T> result) {
        this.value = result;
        this.executor.execute(this);
    }
}
