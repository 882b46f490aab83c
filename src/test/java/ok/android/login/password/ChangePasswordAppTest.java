/*
 * Drives the password change screen in Robolectric against the API stub. The user signs in first,
 * then a wrong old password is rejected with a toast while the screen stays open and the session
 * remains. The right old password then closes the screen. After each click the test runs
 * AppProcess.runApiService before it asserts anything. The last check compares the stored user id
 * with the id of a fresh session opened with the new password.
 */
package ok.android.login.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.profile.Screens;

/** Settings' password change: the signed-in user types the old and new password; afterwards the new one signs in. */
@RunWith(AppTestRunner.class)
public class ChangePasswordAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        // The stub is started once for the whole class, before any test signs in against it.
        ApiStubTestBase.startApiStub();
    }


    @Test
    public void changedPasswordSignsIn() throws Exception {
        // The returned application holds vera's stored session, and AccountUtils reads that
        // session throughout.
        MainApplication app = Screens.signIn("vera", "vera-pass3");

        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // a wrong old password: the screen says so, and the user stays signed in
        ((EditText) activity.findViewById(R.id.old_password)).setText("vera-wrong");
        ((EditText) activity.findViewById(R.id.new_password)).setText("vera-pass7");
        activity.findViewById(R.id.btn_change_password).performClick();
        // Runs the request the click started, so the toast and activity state checked below
        // reflect the server's answer.
        AppProcess.runApiService(activity);
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A rejected change must leave the screen open for another try.
        assertFalse(activity.isFinishing());
        assertTrue(AccountUtils.isLoggedIn(app));

        ((EditText) activity.findViewById(R.id.old_password)).setText("vera-pass3");
        ((EditText) activity.findViewById(R.id.new_password)).setText("vera-pass7");
        // Both fields are filled, so the button must be enabled before the click counts.
        assertTrue(activity.findViewById(R.id.btn_change_password).isEnabled());
        activity.findViewById(R.id.btn_change_password).performClick();

        AppProcess.runApiService(activity);

        assertTrue(activity.isFinishing());
        // A session opened with the new password must carry the same user id as the signed-in
        // account, which shows the change took effect.
        assertEquals(AccountUtils.getUserId(app), Screens.session("vera", "vera-pass7").userId);
    }
}
