/*
 * Callback receiving the completed outcome, success or failure, as one Result value.
 */
package one.transport.concurrent;

import one.transport.util.Result;

public interface Listener<T> {
    void onComplete(Result<T> result);
}
