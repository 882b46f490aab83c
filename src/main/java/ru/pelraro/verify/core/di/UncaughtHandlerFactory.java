/*
 * Supplies AppModule's uncaught exception handler, which the component passes to
 * DispatcherFactory; get and createInstance read the module on each call.
 */
package ru.pelraro.verify.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UncaughtHandlerFactory implements Factory {

    private final AppModule module;

    public UncaughtHandlerFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static UncaughtHandlerFactory create(AppModule module) {
        return new UncaughtHandlerFactory(module);
    }

    public static Thread.UncaughtExceptionHandler provideUncaughtHandler(AppModule module) {
        // A null from the module throws NullPointerException with this message instead of reaching
        // the dispatcher.
        return Preconditions.checkNotNull(module.getUncaughtExceptionHandler(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public Thread.UncaughtExceptionHandler createInstance() {
        return provideUncaughtHandler(module);
    }

}
