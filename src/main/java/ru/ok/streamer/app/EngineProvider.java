/*
 * Adapts the application object to the Provider interface by returning app.getEngine() on each get
 * call, without caching the result.
 */
package ru.ok.streamer.app;

import core.android.base.net.udp.engine.MetricsManager;
import core.android.base.util.lang.function.Provider;

public class EngineProvider implements Provider<MetricsManager> {

    final MainApplication app;

    public EngineProvider(MainApplication app) {
        this.app = app;
    }

    @Override
    public MetricsManager get() {
        return app.getEngine();
    }
}
