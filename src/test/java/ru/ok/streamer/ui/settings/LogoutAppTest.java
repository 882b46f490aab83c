/*
 * Drives logout through the same chain of screens a user goes through: the main screen's profile
 * tab, the profile's settings menu item, the logout row and its confirmation dialog. Robolectric
 * only records the intents that clicks start, so each recorded intent is read back from a shadow
 * and built into the next activity, and the clicks and looper idles must keep this order. The
 * shared helper checks the local sign-out and the way back to sign-in; one test then replays the
 * old session against the server, and the other stops the server before confirming.
 */
package ru.ok.streamer.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ok.android.api.ApiConfig;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStub;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.android.http.HttpResponse;
import ru.ok.api.Session;
import ru.ok.api.request.builder.ApiRequestBuilder;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.main.StartActivity;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

/** Logout from the settings screen: the server ends the session, the app goes back to its start. */
@RunWith(AppTestRunner.class)
public class LogoutAppTest {

    /**
     * Runs before every test rather than once for the class, and the offline case stops the stub
     * partway through its test.
     */
    @Before
    public void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    /** Opens settings from the own profile's menu and confirms logout (offline: the server gone by then). */
    private static void logOut(MainApplication app, boolean offline) throws Exception {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        // The intent the tab click recorded on the main screen's shadow becomes the profile
        // screen; nothing is started on its own.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(profile).clickMenuItem(R.id.menu_navigation_item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // Work posted during setup, such as fragment transactions, runs here so the settings
        // fragment exists before getFragments() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference(settings.getString(R.string.pref_logout)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read only after idling, because showing a dialog fragment is committed through the main
        // looper.
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("logout_dialog");
        if (offline) {
            // The stub is stopped after the dialog is up but before confirming, so only the logout
            // itself meets an unreachable server; the property holds a plain Object, so stop is
            // looked up by name.
            Object server = System.getProperties().get(ApiStub.STARTED);
            server.getClass().getMethod("stop").invoke(server);
        }
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The API service is run for the settings screen before the checks, so whatever it does on
        // logout has finished when the account state is read.
        AppProcess.runApiService(settings);
        assertFalse(AccountUtils.isLoggedIn(app));
        // The start screen is launched from the application context, so the intent is read from
        // the application's shadow, not the settings screen's.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Built from that intent, the start screen must send a signed-out user on to session
        // creation, started for a result.
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        assertEquals(SessionCreateActivity.class.getName(),
                shadowOf(startActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionAtTheServer() throws Exception {
        MainApplication app = Screens.signIn("anna", "anna-pass1");
        // The stored session is taken before logout so its credentials can be sent again
        // afterwards.
        Session anna = AccountUtils.createStoredSessionApi(app);
        logOut(app, false);
        // the old session is gone at the server
        HttpResponse answer = ApiConfig.instance.transport.execute(new ApiRequestBuilder(
                anna, "test").execute(new CurrentUserRequest()));
        // A request with the old session must carry this exact code in its Invocation-Error header
        // instead of returning the user.
        assertEquals("102", answer.getHeader("Invocation-Error"));
    }

    @Test
    public void offlineLogoutStillSignsOut() throws Exception {
        // the server can't be reached when the user logs out: the app signs out all the same
        logOut(Screens.signIn("anna", "anna-pass1"), true);
    }
}
