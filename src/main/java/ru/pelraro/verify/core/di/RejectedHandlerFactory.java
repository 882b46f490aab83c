/*
 * Supplies AppModule's RejectedExecutionHandler, which DaggerAppComponent passes on to
 * DispatcherFactory; every entry point ends in provideRejectedHandler, which reads the module on
 * each call.
 */
package ru.pelraro.verify.core.di;

import java.util.concurrent.RejectedExecutionHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RejectedHandlerFactory implements Factory {

    private final AppModule module;

    public RejectedHandlerFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static RejectedHandlerFactory create(AppModule module) {
        return new RejectedHandlerFactory(module);
    }

    public static RejectedExecutionHandler provideRejectedHandler(AppModule module) {
        // A null from the module throws NullPointerException here, when the dispatcher is created,
        // instead of reaching the executor code later.
        return Preconditions.checkNotNull(module.getRejectedExecutionHandler(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public RejectedExecutionHandler createInstance() {
        return provideRejectedHandler(this.module);
    }
}
