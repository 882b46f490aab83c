/*
 * Receives the outcome of an asynchronous load: a result or an exception.
 */
package ru.ok.streamer.paging;

public interface LoadCallback<T> {
    void onSuccess(T result);
    void onError(Exception e);
}
