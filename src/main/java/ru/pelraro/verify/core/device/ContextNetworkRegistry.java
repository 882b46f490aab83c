/*
 * Adapts the static receiver helpers to the NetworkRegistry interface by holding one Context and
 * passing it on every call; NetworkReceiverUtils is always called before NetworkReceiverRegistry.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import ru.pelraro.verify.core.utils.NetworkReceiverUtils;

/**
 * Each call goes through both NetworkReceiverUtils and NetworkReceiverRegistry. unregisterAll
 * reaches both NetworkReceiverUtils and NetworkReceiverRegistry.
 */
public class ContextNetworkRegistry implements NetworkRegistry {

    private final Context appContext;

    ContextNetworkRegistry(Context context) {
        appContext = context;
    }

    @Override
    public void unregisterAll() {
        NetworkReceiverUtils.unregisterAll(appContext);
        NetworkReceiverRegistry.unregisterAll(appContext);
    }

    @Override
    public void unregister(Object holder) {
        NetworkReceiverUtils.unregister(appContext, holder);
        NetworkReceiverRegistry.unregister(appContext, holder);
    }

    @Override
    public void register(Object holder,
                         boolean shouldStoreKey,
                         int flags) {
        // The boolean goes only to NetworkReceiverUtils and the flags only to
        // NetworkReceiverRegistry, so flags of 0 still register with the first helper but add
        // nothing to the second.
        NetworkReceiverUtils.register(appContext, holder, shouldStoreKey);
        NetworkReceiverRegistry.register(appContext, holder, flags);
    }
}
