/*
 * Builds the object graph from one AppModule and serves the AppComponent getters from it.
 * initialize wires per-type providers in dependency order and wraps the dispatcher, task runner,
 * network registry, power state, location, helper and SIM providers in DoubleCheck, so each yields
 * one instance per component. The dispatcher and task runner depend on each other; a
 * DelegateFactory placeholder breaks that cycle and is filled in once the dispatcher provider
 * exists. Builder supplies the module and falls back to a new AppModule.
 */
package ru.pelraro.verify.core.di;

import android.content.Context;

import java.util.concurrent.RejectedExecutionHandler;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.pelraro.verify.core.device.ContextBoundFactory;
import ru.pelraro.verify.core.device.ContextHelper;
import ru.pelraro.verify.core.device.ContextNetworkRegistry;
import ru.pelraro.verify.core.device.LocationProvider;
import ru.pelraro.verify.core.device.NetworkRegistry;
import ru.pelraro.verify.core.device.NetworkRegistryFactory;
import ru.pelraro.verify.core.sim.NetworkMonitorFactory;
import ru.pelraro.verify.core.sim.SimCardDataProvider;
import ru.pelraro.verify.core.sim.SimCardDataProviderImpl;
import ru.pelraro.verify.core.utils.HelperUtils;
import ru.pelraro.verify.core.utils.RandomProvider;
import ru.pelraro.verify.core.utils.concurrency.TaskRunner;
import ru.pelraro.verify.core.utils.concurrency.TaskRunnerImpl;
import ru.pelraro.verify.core.utils.concurrency.TaskRunnerImplFactory;

public final class DaggerAppComponent implements AppComponent {

    /**
     * Placeholder that getMessageDispatcher reads; its real target is the DoubleCheck-wrapped
     * DispatcherFactory, set at the end of the dispatcher wiring.
     */
    private Provider<MessageDispatcherImpl> dispatcherProvider;
    /**
     * Unscoped factory; only scopedTaskRunnerProvider, which wraps it, is used by the getter and
     * the dispatcher, so the runner is built once.
     */
    private Provider<TaskRunnerImpl> taskRunnerProvider;
    private Provider<TaskRunner> scopedTaskRunnerProvider;
    private Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider;
    private Provider<AppModule.ExecutorConfig> executorConfigProvider;
    private Provider<AppModule.Settings> settingsProvider;
    private Provider<RejectedExecutionHandler> rejectedHandlerProvider;
    private Provider<Context> contextProvider;
    private Provider<ContextNetworkRegistry> networkRegistryProvider;
    private Provider<PowerStateProviderImpl> powerStateProviderImplProvider;
    private Provider<PowerStateProvider> powerStateProviderProvider;
    private Provider<ContextHelper> locationProvider;
    private Provider<HelperUtils> randomProvider;
    private Provider<NetworkMonitorFactory> simCardDataProviderImplProvider;
    private Provider<SimCardDataProvider> simCardDataProvider;

    private DaggerAppComponent(AppModule module) {
        initialize(module);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(AppModule module) {
        // The task runner depends on the dispatcher, which is only bound further below.
        dispatcherProvider = new DelegateFactory<>();
        taskRunnerProvider = TaskRunnerImplFactory.create(dispatcherProvider);
        // One TaskRunner for the component. The dispatcher receives this same instance through
        // scopedTaskRunnerProvider.
        scopedTaskRunnerProvider = DoubleCheck.provider((Provider) taskRunnerProvider);
        // These four module-backed providers are not scoped, so the module getters run each time a
        // consumer resolves them; settingsProvider is resolved separately by the dispatcher and by
        // the power state provider.
        uncaughtHandlerProvider = UncaughtHandlerFactory.create(module);
        executorConfigProvider = ExecutorConfigFactory.create(module);
        settingsProvider = SettingsFactory.create(module);
        rejectedHandlerProvider = RejectedHandlerFactory.create(module);
        // Assigned before the registry, power state, location and SIM factories below, because
        // each captures this provider reference when it is created and would otherwise hold null.
        contextProvider = ContextFactory.create(module);
        // Single registry instance, shared by getNetworkRegistry() and the dispatcher's Lazy.
        networkRegistryProvider = DoubleCheck.provider(NetworkRegistryFactory.create(contextProvider));
        // The registry is passed as a provider, which DispatcherFactory turns into a Lazy, so the
        // dispatcher decides when the registry is first built.
        Provider<MessageDispatcherImpl> dispatcherDelegate = DoubleCheck.provider(DispatcherFactory.create(scopedTaskRunnerProvider, uncaughtHandlerProvider,
                executorConfigProvider, settingsProvider, rejectedHandlerProvider, (Provider) networkRegistryProvider));
        // Until this runs the placeholder has no target, so no provider may be called inside
        // initialize before this point.
        DelegateFactory.setDelegate(dispatcherProvider, dispatcherDelegate);
        powerStateProviderImplProvider = PowerStateProviderFactory.create(contextProvider, settingsProvider);
        // The raw cast exposes the single PowerStateProviderImpl as PowerStateProvider; the task
        // runner and SIM provider use the same pattern.
        powerStateProviderProvider = DoubleCheck.provider((Provider) powerStateProviderImplProvider);
        locationProvider = DoubleCheck.provider(ContextBoundFactory.create(contextProvider));
        randomProvider = DoubleCheck.provider(RandomProvider.create());
        simCardDataProviderImplProvider = SimCardDataProviderImpl.create(contextProvider);
        simCardDataProvider = DoubleCheck.provider((Provider) simCardDataProviderImplProvider);
    }

    @Override
    public MessageDispatcher getMessageDispatcher() {
        // The first call builds the dispatcher, which pulls the scoped task runner, the module
        // values and the registry provider; later calls return the same object.
        return dispatcherProvider.get();
    }

    @Override
    public NetworkRegistry getNetworkRegistry() {
        return networkRegistryProvider.get();
    }

    @Override
    public TaskRunner getTaskRunner() {
        return scopedTaskRunnerProvider.get();
    }

    @Override
    public PowerStateProvider getPowerStateProvider() {
        return powerStateProviderProvider.get();
    }

    @Override
    public LocationProvider getLocationProvider() {
        return locationProvider.get();
    }

    @Override
    public SimCardDataProvider getSimCardDataProvider() {
        return simCardDataProvider.get();
    }

    /**
     * Holds the optional module until build; setModule may be called more than once and the last
     * value wins.
     */
    public static final class Builder {

        private AppModule module;

        private Builder() {
        }

        public Builder setModule(AppModule module) {
            // Passing null throws NullPointerException at once instead of falling back to the
            // default module at build time.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AppComponent build() {
            // Lets build() work with no prior setModule call; the default module's own getters
            // then decide what the graph receives.
            if (module == null) {
                this.module = new AppModule();
            }
            return new DaggerAppComponent(module);
        }
    }
}
