/*
 * Dagger factory that builds a NetworkMonitorFactory from the Context supplied by the injected
 * provider. get forwards to getSimCardData, create wraps a provider, and newInstance builds
 * directly from a Context.
 */
package ru.pelraro.verify.core.sim;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class SimCardDataProviderImpl implements Factory {

    private final Provider<Context> contextProvider;

    public SimCardDataProviderImpl(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Each call fetches the Context again and builds a new NetworkMonitorFactory, and nothing is
     * cached between calls.
     */
    public NetworkMonitorFactory getSimCardData() {
        return newInstance(contextProvider.get());
    }

    @Override
    public Object get() {
        return getSimCardData();
    }

    public static SimCardDataProviderImpl create(Provider<Context> contextProvider) {
        return new SimCardDataProviderImpl(contextProvider);
    }

    public static NetworkMonitorFactory newInstance(Context context) {
        return new NetworkMonitorFactory(context);
    }
}
