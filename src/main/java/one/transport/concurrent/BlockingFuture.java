/*
 * Adds to Listenable a blocking wait for the result, bounded in milliseconds.
 */
package one.transport.concurrent;

import one.transport.util.Result;

public interface BlockingFuture<T> extends Listenable<T> {
    Result<T> awaitResult(long timeoutMillis) throws InterruptedException;
}
