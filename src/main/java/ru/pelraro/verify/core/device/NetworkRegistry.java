package ru.pelraro.verify.core.device;

/**
 * Provides operations with Global Networking Listener register and unregister
 */
public interface NetworkRegistry {

    /**
     * Drops every registered holder.
     */
    void unregisterAll();

    void unregister(Object holder);

    /**
     * flags select extra registrations; zero skips them.
     */
    void register(Object holder, boolean shouldStoreKey, int flags);
}
