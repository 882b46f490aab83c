package ru.ok.streamer.app;

import app.net.io.Ut2Controller;
import app.util.optional.function.Supplier;

public class SessionManagerProvider implements Supplier<Ut2Controller> {

    final MainApplication app;

    public SessionManagerProvider(MainApplication app) {
        this.app = app;
    }

    /**
     * Resolved on every call, so holding this provider does not create the controller.
     */
    @Override
    public Ut2Controller get() {
        return app.getOkClient();
    }
}
