/*
 * Generic supplier whose get() returns a value of type T.
 */
package ru.ok.video.annotations.ux;

public interface Provider<T> {
    T get();
}
