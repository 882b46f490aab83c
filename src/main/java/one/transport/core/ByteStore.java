/*
 * Keeps byte arrays in a ConcurrentHashMap under string keys, so threads may save and load
 * concurrently; an unknown key loads as null.
 */
package one.transport.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ByteStore implements Storage {
    private final ConcurrentMap<String, byte[]> entries = new ConcurrentHashMap<>();

    @Override
    public void save(String key, byte[] value) {
        this.entries.put(key, value);
    }

    @Override
    public byte[] load(String key) {
        return this.entries.get(key);
    }
}
