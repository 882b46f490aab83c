package ru.ok.streamer.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.AppProcess;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.live.R;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.login.SessionCreateActivity;

/** The app's start: a signed-out user signs in first, everyone else goes to the main screen. */
@RunWith(AppTestRunner.class)
public class StartAppTest {

    @Test
    public void signedOutUserSignsInFirstThenReachesMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(SessionCreateActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(42, signIn.requestCode);
        assertFalse(start.isFinishing());

        shadowOf(start).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void signedInUserGoesStraightToMain() throws Exception {
        // a signed-in user has talked to the API before: the HTTP engine exists when the session is stored
        AppProcess.start().getHttpEngine();
        AccountUtils.saveSession(RuntimeEnvironment.getApplication(),
                new UserInfo("1001", "sk", "ssk", "token", "https://api.ok.ru/", null, "h"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // the main screen comes up with its first tab
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }
}
