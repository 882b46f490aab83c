/*
 * Supplies the Android Context held by AppModule to the graph, either through a Factory instance
 * whose get() delegates to createInstance or through the static provideContext.
 */
package ru.pelraro.verify.core.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory {

    private final AppModule module;

    public ContextFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static ContextFactory create(AppModule module) {
        return new ContextFactory(module);
    }

    public static Context provideContext(AppModule module) {
        // A null from module.getContext() throws NullPointerException here with this message, so
        // consumers never receive a null Context.
        return Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public Context createInstance() {
        return provideContext(module);
    }

}
