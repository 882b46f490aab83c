/*
 * A typed key for extras maps; equality is object identity, so readers need the instance that was
 * used to store.
 */
package ru.ok.streamer.paging.adapter;

import java.util.Map;

public final class ExtraKey<T> {
    final String name;

    public ExtraKey(String name) {
        this.name = name;
    }

    public T readFrom(Map<ExtraKey, Object> extras) {
        return (T) extras.get(this);
    }

    @Override public String toString() {
        return "Key{" +
                "name='" + name + '\'' +
                '}';
    }
}
