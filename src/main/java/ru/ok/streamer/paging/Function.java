/*
 * A one-argument function from T1 to T2.
 */
package ru.ok.streamer.paging;

public interface Function<T1, T2> {
    T2 call(T1 arg);
}
