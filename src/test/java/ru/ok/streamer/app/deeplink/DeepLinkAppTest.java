package ru.ok.streamer.app.deeplink;

import ru.ok.streamer.ui.profile.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.StartActivity;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.search.SearchActivity;

/** A link the system hands to the app opens its screen: the launcher takes it, the main screen routes it. */
@RunWith(AppTestRunner.class)
public class DeepLinkAppTest {
    private MainApplication app;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Before
    public void signIn() throws Exception {
        app = Screens.signIn("anna", "anna-pass1");
    }

    /** The screen the main screen opens for a link, after the system resolved the link to the app. */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(StartActivity.class.getName(), target.activityInfo.name);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, view.setClassName(app, target.activityInfo.name)).setup().get();
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirScreens() {
        Intent video = open("https://ok.ru/video/4002");
        assertEquals(PlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("4002", video.getStringExtra("EXTRA_MOVIE_ID"));

        Intent profile = open("https://ok.ru/profile/1002");
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1002", profile.getStringExtra("extra_user_id"));

        Intent group = open("https://ok.ru/group/2001");
        assertEquals(GroupProfileActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("2001", group.getStringExtra("group_id"));

        Intent stream = open("ok1234449920://open?page=start_stream");
        assertEquals(CameraCaptureActivity.class.getName(), stream.getComponent().getClassName());

        Intent search = open("https://ok.ru/search?st.query=jazz");
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("jazz", search.getStringExtra("search_query"));

        // a search link without a query opens the main screen only
        assertNull(open("https://ok.ru/search"));
    }

    /** A link in the install referrer (with its own query, among utm pairs) opens its screen from the receiver. */
    @Test
    public void installReferrerLinkOpensItsScreen() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads&deeplink%3Dhttps%3A%2F%2Fok.ru%2Fcreate%2Fsummer%3Ffilter%3Dsepia"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("#summer", ((Promo) camera.getParcelableExtra("promo-action")).tag);
    }
}
