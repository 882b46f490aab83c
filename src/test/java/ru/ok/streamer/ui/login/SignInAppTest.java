package ru.ok.streamer.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.AppProcess;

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
        SessionCreateActivity activity = Robolectric.buildActivity(SessionCreateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SessionCreateActivity signInWith(String login, String password) throws Exception {
        SessionCreateActivity activity = open();
        activity.showPasswordLoginDefault();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        AppProcess.runApiService(activity);
        return activity;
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
        SessionCreateActivity activity = signInWith("anna", "wrong");
        assertFalse(AccountUtils.isLoggedIn(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anonymousSignIn() throws Exception {
        SessionCreateActivity activity = open();
        activity.findViewById(R.id.button_create_session_anonim).performClick();
        AppProcess.runApiService(activity);
        assertTrue(AccountUtils.isAnonymous(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPlayServicesGoogleSignInIsNotOffered() {
        SessionCreateActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_create_session_ok).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_create_session_google).getVisibility());
        activity.signInWithGoogle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
