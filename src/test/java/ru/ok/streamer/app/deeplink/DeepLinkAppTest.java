package ru.ok.streamer.app.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.run.StartApp;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.StartActivity;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.Screens;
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
        return shadowOf(home(link)).getNextStartedActivity();
    }

    /** The main screen that routed a link, after the system resolved the link to the app. */
    private MainActivity home(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(StartActivity.class.getName(), target.activityInfo.name);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, view.setClassName(app, target.activityInfo.name)).setup().get();
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The link opens the screen, which shows the item the link names. */
    private void opens(String link, Class<? extends Activity> screen, String shown) throws Exception {
        Intent target = open(link);
        assertEquals(screen.getName(), target.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, target).setup().get();
        Screens.idleUntil(() -> StartApp.texts(opened).contains(shown));
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        opens("https://ok.ru/video/4002", PlayerActivity.class, "Kazan Kremlin at night");
        opens("https://ok.ru/profile/1002", UserProfileActivity.class, "Boris Ivanov");
        opens("https://ok.ru/group/2001", GroupProfileActivity.class, "Live Music Club");
        // the search screen opens with the link's query in its field
        opens("https://ok.ru/search?st.query=jazz", SearchActivity.class, "[jazz]");
        // the start-stream link asks for the camera and the microphone first; granted, the camera opens
        MainActivity home = home("ok1234449920://open?page=start_stream");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        shadowOf(app).grantPermissions(asked);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(CameraCaptureActivity.class, camera).setup().get().isFinishing());

        // a search link without a query opens the main screen only
        assertNull(open("https://ok.ru/search"));
    }

    /** The create link, too, asks for the camera and the microphone first; granted, the camera goes live for its hashtag. */
    @Test
    public void createLinkAsksFirstThenOpensTheCameraForItsTag() throws Exception {
        MainActivity home = home("https://ok.ru/create/summer?filter=sepia");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        assertEquals("#summer", ((Promo) shadowOf(home).getNextStartedActivity().getParcelableExtra("promo-action")).tag);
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
