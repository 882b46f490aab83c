/*
 * Supplies AppModule.Settings to the dispatcher and the power state provider, reading
 * module.getSettings() afresh on each get or createInstance call.
 */
package ru.pelraro.verify.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SettingsFactory implements Factory {

    private final AppModule module;

    public SettingsFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static SettingsFactory create(AppModule module) {
        return new SettingsFactory(module);
    }

    public static AppModule.Settings provideSettings(AppModule module) {
        // A null settings object throws NullPointerException with this message.
        return Preconditions.checkNotNull(module.getSettings(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public AppModule.Settings createInstance() {
        return provideSettings(this.module);
    }
}
