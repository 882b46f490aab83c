package ru.ok.streamer.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.run.StartApp;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.channels.ChannelCategoriesFragment;
import ru.ok.streamer.ui.feedback.FeedbackFragment;
import ru.ok.streamer.ui.feeds.FeedFragment;
import ru.ok.streamer.ui.movies.TopMoviesFragment2;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.search.SearchActivity;

/** The main screen's bottom bar: each tab opens its screen, each list tab shows what it loaded for the user. */
@RunWith(AppTestRunner.class)
public class MainTabsAppTest {
    private MainActivity main;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    /** Clicks a list tab and waits until it shows the text; returns the tab's fragment class. */
    private Class<?> listTab(int tab, String shown) throws Exception {
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.idleUntil(() -> StartApp.texts(main).contains(shown));
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass();
    }

    private Intent screenTab(int tab, Class<?> screen) {
        main.findViewById(tab).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        MainApplication app = Screens.signIn("boris", "boris-pass2");
        // going live asks for nothing more: the user has allowed the camera, microphone and location before
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();

        // boris follows anna's channel: her video is in his feed
        assertEquals(FeedFragment.class, listTab(R.id.tab_feed, "Morning walk on Red Square"));
        assertEquals(ChannelCategoriesFragment.class, listTab(R.id.tab_channels, "Music"));
        // turned sideways, the channels tab shows its categories again
        main = screen.recreate().get();
        Screens.idleUntil(() -> StartApp.texts(main).contains("Music"));
        // nothing has happened to boris's videos yet
        assertEquals(FeedbackFragment.class, listTab(R.id.tab_feedback, main.getString(R.string.create_first_stream)));
        assertEquals(TopMoviesFragment2.class, listTab(R.id.tab_top, "Jazz evening live"));

        screenTab(R.id.tab_live, CameraCaptureActivity.class);
        assertEquals("1002", screenTab(R.id.tab_profile, UserProfileActivity.class).getStringExtra("extra_user_id"));
        screenTab(R.id.tab_search, SearchActivity.class);
    }
}
