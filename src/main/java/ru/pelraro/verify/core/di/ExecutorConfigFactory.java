/*
 * Supplies AppModule's ExecutorConfig to the graph; get() and createInstance both end in
 * provideExecutorConfig, which reads module.getExecutorConfig() on every call.
 */
package ru.pelraro.verify.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ExecutorConfigFactory implements Factory {

    private final AppModule module;

    public ExecutorConfigFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static ExecutorConfigFactory create(AppModule module) {
        return new ExecutorConfigFactory(module);
    }

    public static AppModule.ExecutorConfig provideExecutorConfig(AppModule module) {
        // A null config throws NullPointerException with this message, so the dispatcher never
        // receives a null config.
        return Preconditions.checkNotNull(module.getExecutorConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public AppModule.ExecutorConfig createInstance() {
        return provideExecutorConfig(module);
    }

}
