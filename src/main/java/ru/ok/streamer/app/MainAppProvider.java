/*
 * Exposes the application's dependency component: provide returns the same object as getComponent,
 * which is whatever MainApplication.getApiClient returns, typed as AppComponent.
 */
package ru.ok.streamer.app;

import ru.ok.android.app.di.component.AppComponent;
import ru.ok.android.di.base.provider.ComponentProvider;

public class MainAppProvider implements ComponentProvider {

    final MainApplication app;

    @Override
    public Object provide() {
        return getComponent();
    }

    public MainAppProvider(MainApplication application) {
        this.app = application;
    }

    public AppComponent getComponent() {
        return app.getApiClient();
    }

}
