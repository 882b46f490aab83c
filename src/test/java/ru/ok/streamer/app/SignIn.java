package ru.ok.streamer.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;

import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.login.SessionCreateActivity;

/** A seed user signs in on the app's own session screen (password), as a user does before a job. */
public final class SignIn {
    private SignIn() {
    }

    public static void as(String login, String password) throws Exception {
        SessionCreateActivity activity = Robolectric.buildActivity(SessionCreateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showPasswordLoginDefault();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        AppProcess.runApiService(activity);
        assertTrue(AccountUtils.isLoggedIn(activity));
    }
}
