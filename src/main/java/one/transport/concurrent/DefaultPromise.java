/*
 * A one-shot result holder whose pending listeners sit on the inherited lock-free stack. The first
 * complete call wins a compare-and-set and stores the result. It then swaps the stack to its
 * closed marker and hands the result to each callback it popped. The set and try methods all route
 * through complete; they differ only in whether losing the race throws or returns false. A
 * listener added after closing is delivered at once through its own executor.
 */
package one.transport.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import one.transport.util.Result;

public class DefaultPromise<T> extends LockFreeStack<ListenerCallback<T>> implements Promise<T> {
    private Result<T> result;
    private final AtomicBoolean completed = new AtomicBoolean();

    protected DefaultPromise() {
    }

    @Override
    public final boolean complete(Result<T> result) {
        // Only the first caller passes; later completions return false and leave the stored result
        // untouched.
        if (!completed.compareAndSet(false, true))
            return false;
        // The result is written before popAll closes the stack, so an addListener that finds the
        // stack closed reads it already set.
        this.result = result;

        // Popped nodes come newest first, so listeners are notified in reverse order of
        // registration.
        LinkedNode<ListenerCallback<T>> tmp = popAll();
        while (tmp != null) {
            ListenerCallback<T> cb = tmp.getValue();

            if (cb == null)
                return false;

            cb.deliver(result);
            tmp = tmp.getNext();
        }

        return true;
    }

    @Override
    public final void completeOrThrow(Result<T> result) {
        if (!complete(result)) {
            throw new IllegalStateException();
        }
    }

    @Override
    public final void setValue(T value) {
        completeOrThrow(Result.success(value));
    }

    @Override
    public final void setException(Throwable ex) {
        completeOrThrow(Result.<T>failure(ex));
    }

    @Override
    public boolean tryValue(T value) {
        return complete(Result.success(value));
    }

    @Override
    public boolean tryException(Throwable ex) {
        return complete(Result.<T>failure(ex));
    }

    @Override
    public final void addListener(Listener<T> listener, Executor executor) {
        ListenerCallback<T> cb = new ListenerCallback<>(executor, listener);

        // push returns null only when complete has already closed the stack, so this callback
        // would never be popped and must be delivered here.
        if (push(cb) == null) {
            cb.deliver(result);
        }
    }

    public static <T> Promise<T> create() {
        return new DefaultPromise<>();
    }
}
