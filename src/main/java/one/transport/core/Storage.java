package one.transport.core;

/**
 * Byte storage by key; the client keeps its host cache and statistics scopes here.
 */
public interface Storage {

    void save(String key, byte[] data);

    /**
     * Returns null for a missing key.
     */
    byte[] load(String key);
}
