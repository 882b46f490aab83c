package ru.ok.streamer.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ok.android.api.service.ApiService;


/** The app of an app test, and ApiService's worker for the commands its screens hand on. */
public final class AppProcess {
    private AppProcess() {
    }

    /** The app as a new process started it (AppTestRunner gives it what a new process has before onCreate). */
    public static MainApplication start() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the HTTP engine that the app's start builds on a background thread, built before the test goes on
        app.getHttpEngine();
        return app;
    }

    /** Runs the command an activity handed to ApiService, as the service's worker does, and delivers its result. */
    public static void runApiService(Activity activity) throws Exception {
        assertEquals(ApiService.class.getName(), runIntentService(activity).getComponent().getClassName());
    }

    /** Runs the command an activity handed to one of the app's IntentServices, as the service's worker does. */
    public static Intent runIntentService(Activity activity) throws Exception {
        Intent command = shadowOf(activity).getNextStartedService();
        Class<? extends IntentService> service = Class.forName(command.getComponent().getClassName()).asSubclass(IntentService.class);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(service, command).create().get(), command);
        shadowOf(Looper.getMainLooper()).idle();
        return command;
    }
}
