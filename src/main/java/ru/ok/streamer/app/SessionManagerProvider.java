/*
 * Supplies the application's HTTP engine, fetching it from the app on every get call instead of
 * storing it.
 */
package ru.ok.streamer.app;

import ru.ok.android.storage.Ut2Controller;
import ru.ok.android.util.function.Supplier;

public class SessionManagerProvider implements Supplier<Ut2Controller> {

    final MainApplication app;

    public SessionManagerProvider(MainApplication app) {
        this.app = app;
    }

    @Override
    public Ut2Controller get() {
        return app.getHttpEngine();
    }
}
