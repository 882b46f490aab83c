package ru.ok.streamer.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ok.android.api.service.ApiService;
import ru.ok.streamer.app.pms.PMS;


/** The app of an app test, and ApiService's worker for the commands its screens hand on. */
public final class AppProcess {
    private AppProcess() {
    }

    /** The app as a new process started it (AppTestRunner gives it what a new process has before onCreate). */
    public static MainApplication start() throws InterruptedException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the HTTP engine that the app's start builds on a background thread, built before the test goes on
        app.getHttpEngine();
        // and the server's settings, which the start fetches in the background; a failed fetch is tried again a
        // minute later, as the app's periodic sync does
        PMS settings = PMS.from(app);
        for (int i = 1; i <= 200 && settings.getStringValue("settings.get.marker", null) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i % 40 == 0 ? 60_000 : 0));
            Thread.sleep(50);
        }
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
