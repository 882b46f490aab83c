/*
 * Builds PowerStateProviderImpl from a Context provider and a Settings provider. createInstance
 * resolves both providers and passes them to the static create, and get() returns the same result
 * typed as Object. DaggerAppComponent wraps this factory in DoubleCheck, so in the graph the
 * providers are resolved once.
 */
package ru.pelraro.verify.core.di;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class PowerStateProviderFactory implements Factory {

    private final Provider<Context> contextProvider;
    private final Provider<AppModule.Settings> settingsProvider;

    public PowerStateProviderFactory(Provider<Context> contextProvider, Provider<AppModule.Settings> settingsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static PowerStateProviderImpl create(Context context, AppModule.Settings settings) {
        return new PowerStateProviderImpl(context, settings);
    }

    public static PowerStateProviderFactory create(Provider<Context> contextProvider, Provider<AppModule.Settings> settingsProvider) {
        return new PowerStateProviderFactory(contextProvider, settingsProvider);
    }

    public PowerStateProviderImpl createInstance() {
        // Unscoped use resolves the context and settings again on every call and returns a new
        // implementation each time.
        return create(contextProvider.get(), settingsProvider.get());
    }

}
