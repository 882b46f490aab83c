package ru.ok.streamer.app;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import ok.android.client.ApiClient;
import ru.ok.streamer.app.pms.PMS;

/**
 * What a new process gives each test's app: Robolectric keeps static state from test to test in one JVM, and
 * leaves ApplicationInfo.nativeLibraryDir unset, which a device always gives.
 */
public final class AppProcess {
    private AppProcess() {
    }

    public static MainApplication start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the HTTP engine's native loader reads it
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath();
        // the singletons of the previous test's app go: its API client and settings
        for (Class<?> c : new Class<?>[] {ApiClient.class, PMS.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return app;
    }
}
