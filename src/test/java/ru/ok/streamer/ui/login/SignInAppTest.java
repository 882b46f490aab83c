/*
 * Runs the session screen's sign-in paths end to end: password, anonymous and Google. The API is
 * started once per class and AppProcess.start runs before each test; each test builds a
 * SessionCreateActivity, acts on it, runs the queued ApiService command with
 * AppProcess.runApiService where the flow reaches the server, then checks the stored account
 * through AccountUtils and whether the screen finished with RESULT_OK. One test recreates the
 * screen to check that the password page and the typed login survive, then follows the help dialog
 * to SupportActivity.
 */
package ru.ok.streamer.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import ok.android.login.PasswordLoginFragment;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.live.stub.GoogleAccountChooser;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.ui.login.support.SupportActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.utils.ResourceCache;

/** Sign-in from the session screen, through ApiService, the app's API client and the API stand-in. */
@RunWith(AppTestRunner.class)
public class SignInAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Before
    public void newProcess() throws Exception {
        AppProcess.start();
    }

    private static SessionCreateActivity open() {
        // setup drives the activity to resumed; idling the main looper then runs anything posted
        // during it, so that work is done before the test touches the views.
        SessionCreateActivity activity = Robolectric.buildActivity(SessionCreateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SessionCreateActivity signInWith(String login, String password) throws Exception {
        // Delegates to SignedInApp.signIn with null as its first argument and returns the screen
        // the sign-in ran on.
        return SignedInApp.signIn(null, login, password);
    }

    @Test
    public void passwordSignInStoresTheSessionAndFinishes() throws Exception {
        SessionCreateActivity activity = signInWith("anna", "anna-pass1");
        assertTrue(AccountUtils.isLoggedIn(activity));
        assertFalse(AccountUtils.isAnonymous(activity));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPasswordKeepsTheScreen() throws Exception {
        // A rejected password leaves no session and the screen open for another try.
        SessionCreateActivity activity = signInWith("anna", "wrong");
        assertFalse(AccountUtils.isLoggedIn(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordScreenKeepsTheTypedLoginAndOffersHelp() throws Exception {
        ActivityController<SessionCreateActivity> screen = Robolectric.buildActivity(SessionCreateActivity.class).setup();
        // Switches to the password page before the login is typed, so the recreate below checks
        // that both the page and its text are restored.
        screen.get().showPasswordLoginDefault();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.get().findViewById(R.id.login)).setText("anna");
        // recreated (a rotation), the screen still shows the password screen with the typed login
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof PasswordLoginFragment);
        assertEquals("anna", ((EditText) screen.get().findViewById(R.id.login)).getText().toString());

        screen.get().findViewById(R.id.need_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        // The help dialog lists two entries; the second, index 1, opens SupportActivity on its
        // Help page.
        assertEquals(2, help.getListView().getCount());
        shadowOf(help.getListView()).performItemClick(1);
        Intent page = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(SupportActivity.PageType.Help, page.getSerializableExtra("page"));
    }

    @Test
    public void anonymousSignIn() throws Exception {
        SessionCreateActivity activity = open();
        activity.findViewById(R.id.button_create_session_anonim).performClick();
        // The anonymous button queues an ApiService command; running it here is what stores the
        // anonymous session and finishes the screen.
        AppProcess.runApiService(activity);
        assertTrue(AccountUtils.isAnonymous(activity));
        assertTrue(activity.isFinishing());
    }

    /** Google sign-in: a cancelled account chooser leaves the session screen as it was; the account picked signs in. */
    @Test
    public void googleSignInAfterACancel() throws Exception {
        SessionCreateActivity activity = open();
        View google = activity.findViewById(R.id.button_create_session_google);
        assertEquals(View.VISIBLE, google.getVisibility());

        google.performClick();
        // The Google button starts the Play services sign-in activity for a result; the test
        // supplies that result itself below.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, GoogleAccountChooser.cancelled());
        shadowOf(Looper.getMainLooper()).idle();
        // After a cancel no service is queued, so nothing reaches the API, and the session
        // fragment stays in the container.
        assertNull(shadowOf(activity).peekNextStartedService());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SessionCreateFragment);
        assertFalse(activity.isFinishing());
        assertFalse(AccountUtils.isLoggedIn(activity));

        google.performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This time an account is picked; the single ApiService run signs in as user 1001, the
        // existing user the API links to that account.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, GoogleAccountChooser.picked("anna@example.com", "Anna", "Petrova"));
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1001", AccountUtils.getUserId(activity));
    }

    /** Google sign-in with an account linked to nobody: the server's registration answer makes him a user, signed in. */
    @Test
    public void googleSignInWithANewAccountRegistersHim() throws Exception {
        SessionCreateActivity activity = open();
        activity.findViewById(R.id.button_create_session_google).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, GoogleAccountChooser.picked("oleg@example.com", "Oleg", "Sidorov"));
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(activity);
        // the account is new: the app finishes its registration
        assertFalse(activity.isFinishing());
        // A new account needs a second ApiService run: after the first the screen is still open,
        // after this one it finishes with a new user id.
        AppProcess.runApiService(activity);
        assertTrue(activity.isFinishing());
        String uid = AccountUtils.getUserId(activity);
        assertNotEquals("1001", uid);
        // The new user's cached profile name is built from the first and last names the chooser
        // returned.
        assertEquals("Oleg Sidorov", ResourceCache.load(activity, uid).getName());
    }
}
