package ru.ok.streamer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.GoogleApiAvailability;

import ok.android.client.ApiClient;
import ok.android.counters.CounterManager;
import ok.android.payment.PaymentStorage;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowInstrumentation;
import ru.ok.live.stub.ShadowGoogleApiAvailability;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.appsession.AppSessionTracker;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.likes.LikeManager;
import ru.ok.streamer.utils.ActivityTracker;
import ru.ok.streamer.utils.ChatSubscriptions;

/**
 * Runs the app as a device would start it in a new process: the manifest's content providers (Firebase's
 * FirebaseInitProvider, the app's SettingsProvider) come up before MainApplication.onCreate (Robolectric 4.18.1
 * can do this but leaves it off by default); the previous test's app singletons are gone, ApplicationInfo's
 * nativeLibraryDir is set before onCreate, and uncaught exceptions reach a handler that prints them, as a device's
 * does (Crashlytics hands crashes on to the handler it found).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Play services are there, as on a device that has them: ShadowGoogleApiAvailability (a stand-in) answers for them. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass(GoogleApiAvailability.class.getName()).build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] withNewProcess = Arrays.copyOf(shadows, shadows.length + 2);
        withNewProcess[shadows.length] = NewProcess.class;
        withNewProcess[shadows.length + 1] = ShadowGoogleApiAvailability.class;
        return withNewProcess;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        TestEnvironment environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
        });
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** The test's screens are left, as the user leaves the app, before the next test's app starts. */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(NewProcess.class.getName())
                    .getMethod("closeScreens").invoke(null);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        super.afterTest(method, bootstrappedMethod);
    }

    /** What the process gives the app before its onCreate. */
    @Implements(Instrumentation.class)
    public static class NewProcess extends ShadowInstrumentation {
        /** The app's singletons that the previous test's app made: a new process has none. */
        private static final Class<?>[] SINGLETONS = {ApiClient.class, PMS.class, LikeActionManager.class,
                LikeManager.class, ChatSubscriptions.class, CounterManager.class, PaymentStorage.class,
                AppSessionTracker.class};

        /** The app's screens that are not destroyed yet, with how far each has come (1 created, 2 started, 3 resumed). */
        private static final Map<Activity, Integer> SCREENS = new LinkedHashMap<>();

        /** Pauses, stops and destroys what is open of the test's screens, so that their loaders, players and chats stop. */
        public static void closeScreens() {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            List<Activity> open = new ArrayList<>(SCREENS.keySet());
            Collections.reverse(open);
            for (Activity screen : open) {
                try {
                    int state = SCREENS.getOrDefault(screen, 0);
                    if (state == 3) instrumentation.callActivityOnPause(screen);
                    if (state >= 2) instrumentation.callActivityOnStop(screen);
                    if (state >= 1) instrumentation.callActivityOnDestroy(screen);
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            SCREENS.clear();
        }

        @Implementation
        protected void callApplicationOnCreate(Application app) throws ReflectiveOperationException {
            SCREENS.clear();
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle saved) { SCREENS.put(a, 1); }
                @Override public void onActivityStarted(Activity a) { SCREENS.put(a, 2); }
                @Override public void onActivityResumed(Activity a) { SCREENS.put(a, 3); }
                @Override public void onActivityPaused(Activity a) { SCREENS.put(a, 2); }
                @Override public void onActivityStopped(Activity a) { SCREENS.put(a, 1); }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
                @Override public void onActivityDestroyed(Activity a) { SCREENS.remove(a); }
            });
            for (Class<?> c : SINGLETONS) {
                field(c, "instance").set(null, null);
            }
            // nor its local broadcast receivers (MainApplication.onCreate registers a LogoutReceiver)
            field(LocalBroadcastManager.class, "mInstance").set(null, null);
            // nor the previous app's activities (ThemeManager recreates every activity ActivityTracker holds)
            ((List<?>) field(ActivityTracker.class, "activities").get(ActivityTracker.getInstance())).clear();
            // nor the file provider's paths, which lie under the previous app's data folder
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
            // nor its image loader (Glide: its memory cache and its loaders over the previous app's transport); the
            // old one is left running, as a late load of the previous test's screens still goes through it
            field(com.bumptech.glide.Glide.class, "glide").set(null, null);
            // the HTTP engine's native loader reads it
            app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath();
            app.onCreate();
            // a background thread of the previous app may have made the API client before onCreate gave the new
            // app its API configuration: that client would send through the previous app's HTTP engine
            field(ApiClient.class, "instance").set(null, null);
        }

        private static Field field(Class<?> c, String name) throws NoSuchFieldException {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }
}
