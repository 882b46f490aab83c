/*
 * Dagger factory producing a new ContextNetworkRegistry from the provided Context on every get();
 * the constructor is package-private, so newInstance is the public way to build one directly.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class NetworkRegistryFactory implements Factory<ContextNetworkRegistry> {

    private final Provider<Context> contextProvider;

    public NetworkRegistryFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextNetworkRegistry newInstance(Context context) {
        return new ContextNetworkRegistry(context);
    }

    public static NetworkRegistryFactory create(Provider<Context> contextProvider) {
        return new NetworkRegistryFactory(contextProvider);
    }

    @Override
    public ContextNetworkRegistry get() {
        return newInstance(contextProvider.get());
    }
}
