/*
 * Dagger factory for ContextHelper: get() asks the injected Provider for a Context on each call
 * and passes it to the static newInstance, so every get() returns a new helper rather than a
 * shared one.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class ContextBoundFactory implements Factory<ContextHelper> {

    private final Provider<Context> contextProvider;

    public ContextBoundFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextHelper newInstance(Context context) {
        return new ContextHelper(context);
    }

    public static ContextBoundFactory create(Provider<Context> contextProvider) {
        return new ContextBoundFactory(contextProvider);
    }

    @Override
    public ContextHelper get() {
        return newInstance(contextProvider.get());
    }

}
