package ru.ok.streamer.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.run.StartApp;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.profile.Screens;

/** The app's start: a signed-out user signs in first, everyone else goes to the main screen. */
@RunWith(AppTestRunner.class)
public class StartAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    /** The start command: the session screen, a password sign-in, then the main screen with the Top list. */
    @Test
    public void signedOutUserSignsInThenSeesTheFirstTab() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StartApp.start("anna", "anna-pass1", new PrintStream(out, true));
        String printed = out.toString();
        int session = printed.indexOf("== " + SessionCreateActivity.class.getName());
        int main = printed.indexOf("== " + MainActivity.class.getName());
        assertTrue(printed, session >= 0 && main > session);
        // a live video from the stand-in, on the Top tab
        assertTrue(printed, printed.indexOf("Jazz evening live", main) > 0);
        assertTrue(AccountUtils.isLoggedIn(AppProcess.start()));
    }

    @Test
    public void signedInUserGoesStraightToMain() throws Exception {
        MainApplication app = Screens.signIn("vera", "vera-pass3");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the first tab's list, loaded from the stand-in
        Screens.idleUntil(() -> StartApp.texts(main).contains("Jazz evening live"));
    }
}
