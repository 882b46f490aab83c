/*
 * Helpers that adapt listenable results. immediateFuture wraps a fixed result, so each listener is
 * run through its executor with that result. toBlocking wraps a listenable in a latch of count one
 * and registers the wrapper as that listenable's listener. Callers can then block until the
 * listener fires or a timeout passes. Listeners added to the wrapper go straight to the wrapped
 * future.
 */
package one.transport.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import one.transport.util.Result;

public final class Futures {
    public static <T> Listenable<T> immediateFuture(T value) {
        return immediateFuture(Result.success(value));
    }

    public static <T> Listenable<T> immediateFuture(Result<T> result) {
        return new ImmediateListenable<>(result);
    }

    public static <T> BlockingFuture<T> toBlocking(Listenable<T> future, Executor executor) {
        SettableFuture<T> result = new SettableFuture<>(future);
        // The wrapper is notified through the caller's executor, so awaitResult cannot see a
        // result until that executor runs the callback.
        future.addListener(result, executor);
        return result;
    }

    private static class ImmediateListenable<T> implements Listenable<T> {
        private final Result<T> value;

        public ImmediateListenable(Result<T> value) {
            this.value = value;
        }

        @Override
        public void addListener(Listener<T> listener, Executor executor) {
            // The listener is not called directly here; the executor decides the thread, and each
            // addListener call schedules its own notification.
            executor.execute(new ValueNotifier(listener));
        }

        private class ValueNotifier implements Runnable {
            private Listener<T> listener;

            public ValueNotifier(Listener<T> listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.onComplete(value);
            }
        }
    }

    private static class SettableFuture<T> extends CountDownLatch implements BlockingFuture<T>, Listener<T> {
        private Result<T> value;
        private Listenable<T> future;

        public SettableFuture(Listenable<T> future) {
            // A count of one releases every waiter on the first onComplete; countDown on a zero
            // count has no effect.
            super(1);
            this.future = future;
        }

        @Override
        public void addListener(Listener<T> listener, Executor executor) {
            future.addListener(listener, executor);
        }

        @Override
        public void onComplete(Result<T> result) {
            // value is written before countDown, and an await that returns true sees writes made
            // before the countdown.
            value = result;
            countDown();
        }

        @Override
        public Result<T> awaitResult(long timeoutMillis) throws InterruptedException {
            // A false from await means the timeout passed first, reported as null rather than an
            // exception; a zero or negative timeout just checks once.
            if (await(timeoutMillis, TimeUnit.MILLISECONDS))
                return value;
            else
                return null;
        }
    }
}
