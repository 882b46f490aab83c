package ru.ok.streamer.ui.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ok.android.client.ApiClient;
import ru.ok.c.a.a.auth.LoginRequest;
import ru.ok.c.a.a.session.SessionParser;
import ru.ok.live.R;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.MainApplication;

/** What the profile and settings app tests do on the app's screens. */
public final class Screens {
    private Screens() {
    }

    /** The app, signed in as a seed user (the session stored as the sign-in screen stores it). */
    public static MainApplication signIn(String login, String password) throws Exception {
        MainApplication app = AppProcess.start();
        AccountUtils.saveSession(app, session(login, password));
        return app;
    }

    /** A seed user's session as the server gives it to a device of theirs (auth.login, the app's request and parser). */
    public static UserInfo session(String login, String password) throws Exception {
        return new SessionParser(ApiClient.getInstance().execute(
                new LoginRequest(login, password, null, "test-device")).getJsonObject()).parse();
    }

    /** Runs the main looper until the app's background work shows, for at most twenty seconds. */
    public static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The list of a profile's tab, once it shows its first row. */
    public static RecyclerView tab(Activity profile, int position) throws Exception {
        ViewPager pager = profile.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(R.id.list);
        idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** The screen an intent opens, once its header (a text view) shows what it loaded. */
    public static <T extends Activity> T visit(Class<T> screen, Intent intent, int header) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idleUntil(() -> text(activity, header).length() > 0);
        return activity;
    }

    /** Visits a screen again until the server's answer shows: the app sends its changes in the background. */
    public static <T extends Activity> T revisitUntil(Class<T> screen, Intent intent, int header, Predicate<T> shown) throws Exception {
        T activity = visit(screen, intent, header);
        for (int i = 0; i < 60 && !shown.test(activity); i++) {
            Thread.sleep(100);
            activity = visit(screen, intent, header);
        }
        assertTrue(shown.test(activity));
        return activity;
    }
}
