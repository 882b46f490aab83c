/*
 * Declares the six services the dependency graph hands out: message dispatcher, network registry,
 * task runner, power state, location and SIM card data; DaggerAppComponent implements each getter.
 */
package ru.pelraro.verify.core.di;

import ru.pelraro.verify.core.device.LocationProvider;
import ru.pelraro.verify.core.device.NetworkRegistry;
import ru.pelraro.verify.core.sim.SimCardDataProvider;
import ru.pelraro.verify.core.utils.concurrency.TaskRunner;

public interface AppComponent {

    MessageDispatcher getMessageDispatcher();
    NetworkRegistry getNetworkRegistry();
    TaskRunner getTaskRunner();
    PowerStateProvider getPowerStateProvider();
    LocationProvider getLocationProvider();
    SimCardDataProvider getSimCardDataProvider();
}
