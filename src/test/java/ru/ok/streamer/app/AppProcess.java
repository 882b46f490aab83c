package ru.ok.streamer.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ok.android.api.service.ApiService;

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

    /** Runs the command an activity handed to ApiService, as the service's worker does, and delivers its result. */
    public static void runApiService(Activity activity) throws Exception {
        Intent command = shadowOf(activity).getNextStartedService();
        assertEquals(ApiService.class.getName(), command.getComponent().getClassName());
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(ApiService.class, command).create().get(), command);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
