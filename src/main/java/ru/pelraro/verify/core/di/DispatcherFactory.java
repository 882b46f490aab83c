/*
 * Creates MessageDispatcherImpl from six providers. createInstance, which get() delegates to,
 * resolves the first five providers at construction time but wraps the registry provider in
 * DoubleCheck.lazy, so the dispatcher receives a Lazy that fetches the registry on its first get
 * and reuses it afterwards. The two static create overloads cover both uses: one returns a new
 * factory, the other builds a dispatcher directly from values that are already resolved.
 */
package ru.pelraro.verify.core.di;

import java.util.concurrent.RejectedExecutionHandler;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import javax.inject.Provider;
import ru.pelraro.verify.core.device.NetworkRegistry;
import ru.pelraro.verify.core.utils.concurrency.TaskRunner;

public final class DispatcherFactory implements Factory {

    private final Provider<TaskRunner> executorProvider;
    private final Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider;
    private final Provider<AppModule.ExecutorConfig> configProvider;
    private final Provider<AppModule.Settings> settingsProvider;
    private final Provider<RejectedExecutionHandler> rejectedHandlerProvider;
    /**
     * Reaches the dispatcher, under the name storage, only through the Lazy made in
     * createInstance.
     */
    private final Provider<NetworkRegistry> storageProvider;

    public DispatcherFactory(Provider<TaskRunner> executorProvider,
                             Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider,
                             Provider<AppModule.ExecutorConfig> configProvider,
                             Provider<AppModule.Settings> settingsProvider,
                             Provider<RejectedExecutionHandler> rejectedHandlerProvider,
                             Provider<NetworkRegistry> storageProvider) {
        this.executorProvider = executorProvider;
        this.uncaughtHandlerProvider = uncaughtHandlerProvider;
        this.configProvider = configProvider;
        this.settingsProvider = settingsProvider;
        this.rejectedHandlerProvider = rejectedHandlerProvider;
        this.storageProvider = storageProvider;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    /**
     * Direct construction path for already resolved values; no null checks happen here, so
     * whatever arrives goes to the MessageDispatcherImpl constructor unchanged.
     */
    public static MessageDispatcherImpl create(TaskRunner executor,
                                               Thread.UncaughtExceptionHandler uncaughtHandler,
                                               AppModule.ExecutorConfig config,
                                               AppModule.Settings settings,
                                               RejectedExecutionHandler rejectedHandler,
                                               Lazy<NetworkRegistry> storage) {
        return new MessageDispatcherImpl(executor, uncaughtHandler, config,
                settings, rejectedHandler, storage);
    }

    public static DispatcherFactory create(Provider<TaskRunner> executorProvider,
                                           Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider,
                                           Provider<AppModule.ExecutorConfig> configProvider,
                                           Provider<AppModule.Settings> settingsProvider,
                                           Provider<RejectedExecutionHandler> rejectedHandlerProvider,
                                           Provider<NetworkRegistry> storageProvider) {
        return new DispatcherFactory(executorProvider, uncaughtHandlerProvider,
                configProvider, settingsProvider, rejectedHandlerProvider, storageProvider);
    }

    public MessageDispatcherImpl createInstance() {
        // Each call resolves the non-lazy dependencies anew and returns a new dispatcher;
        // DaggerAppComponent wraps this factory in DoubleCheck so that happens once. The Lazy is
        // new per call, but it draws from storageProvider, which the component scopes, so every
        // such Lazy yields the same registry.
        return create(executorProvider.get(), uncaughtHandlerProvider.get(),
                configProvider.get(), settingsProvider.get(), rejectedHandlerProvider.get(), DoubleCheck.lazy(storageProvider));
    }
}
