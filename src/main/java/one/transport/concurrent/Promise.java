/*
 * Write side of a listenable result: complete it with a value, an exception or a ready Result; the
 * try and complete forms report the outcome as a boolean.
 */
package one.transport.concurrent;

import one.transport.util.Result;

public interface Promise<T> extends Listenable<T> {
    public void setValue(T value);

    public void setException(Throwable ex);

    public boolean complete(Result<T> result);

    public void completeOrThrow(Result<T> result);

    public boolean tryValue(T value);

    public boolean tryException(Throwable ex);
}
