/*
 * Single-method contract for turning a value of type ARGS into a T.
 */
package ru.ok.streamer.list;

public interface Converter<T, ARGS> {
    public T convert(ARGS receiver);
}
