/*
 * Follows an avatar change from the user's own profile with a faked camera app on the device. The
 * test registers an activity that answers the image capture action, grants the camera permission
 * and delivers the permission result by hand, then takes the capture intent out of the chooser the
 * app starts. It writes a 30x20 PNG at the path of the capture's output URI, returns RESULT_OK and
 * runs the queued service itself, which must be the upload service. It then waits for the
 * profile's loaders to stop, opens the full-screen viewer and checks that the shown picture keeps
 * the 3:2 ratio of the image that was written.
 */
package ru.ok.streamer.ui.profile.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.profile.Screens.idleUntil;
import static ru.ok.streamer.ui.profile.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import ok.android.api.service.UploadService;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

/** Boris changes his avatar with the camera from his own profile, then views it full screen. */
@RunWith(AppTestRunner.class)
public class AvatarAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void newAvatarFromTheCameraIsUploadedAndViewed() throws Exception {
        MainApplication app = Screens.signIn("boris", "boris-pass2");
        // a device with a camera app
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        // Both calls are needed: the first makes the component exist, the second lets it resolve
        // MediaStore.ACTION_IMAGE_CAPTURE, so a camera app can be found for the capture intent.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"),
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        // The profile tab click only records a started intent; the test builds the profile
        // activity from it.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager avatars = profile.findViewById(R.id.user_pager);
        // Waits until the header shows the loaded name before the add button on the pager's first
        // page is clicked.
        idleUntil(() -> "Boris Ivanov".equals(text(profile, R.id.channel_name)));

        // add photo: the app asks for the camera, the user allows it
        avatars.getChildAt(0).findViewById(R.id.btn_add_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result array holds 0, which is PackageManager.PERMISSION_GRANTED; the result is
        // delivered by hand, after the grant above.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        // The started activity is a chooser; the capture intent it offers sits in its EXTRA_INTENT
        // extra.
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // the camera app writes its photo to the file the app's provider names (content://ru.ok.live.provider/picker_images/...)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must belong to the app's own provider authority, not to the camera app.
        assertEquals("ru.ok.live.provider", output.getAuthority());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The URI's path is mapped under getFilesDir(), and the file is written there before the
        // result is delivered.
        Files.write(new File(app.getFilesDir(), output.getPath()).toPath(), photo.toByteArray());
        // The result carries no data intent; for a capture the output URI passed earlier names the
        // photo.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // the upload service sends it; the profile loads again with the new picture
        assertEquals(UploadService.class.getName(), AppProcess.runIntentService(profile).getComponent().getClassName());
        // No running loaders means the profile's reload has ended.
        idleUntil(() -> !LoaderManager.getInstance(profile).hasRunningLoaders());

        // view photo: a tap on the avatar opens the photo screen, which shows the 30x20 picture the server now serves
        avatars.getChildAt(0).findViewById(R.id.avatar).performClick();
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ImageView picture = viewer.findViewById(R.id.avatar);
        idleUntil(() -> picture.getDrawable() != null);
        // Ratios are compared by cross-multiplying, so scaling does not matter: 30x20 gives 30*20
        // == 20*30, and a uniform scale k gives 30*20k == 20*30k.
        assertEquals(30 * picture.getDrawable().getIntrinsicHeight(), 20 * picture.getDrawable().getIntrinsicWidth());
    }
}
