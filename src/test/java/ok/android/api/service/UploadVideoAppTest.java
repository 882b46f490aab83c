/*
 * Runs the signed-in app under AppTestRunner against the local API started by ApiStubTestBase and
 * follows a video upload end to end. The upload helper opens the user's own profile, taps the fab,
 * answers the chooser with a file URI, runs the intent service that starts, checks that it is
 * UploadVideoService and returns the text of the notice it posted. The test expects the success
 * notice and the file name as the title on the server, then the failure notice for a file that
 * does not exist.
 */
package ok.android.api.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ok.android.client.ApiClient;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

/** A video picked on one's own profile uploads in the background, and its notice tells how it went. */
@RunWith(AppTestRunner.class)
public class UploadVideoAppTest {

    /**
     * The API server is started once for the whole class, before any sign-in.
     */
    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    /** Picks the file on the user's own profile, runs the upload service, returns the notice it left. */
    private static String upload(MainApplication app, File picked) throws Exception {
        // The extra names the signed-in user's own id, so the profile opens as the user's own.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("extra_user_id", AccountUtils.getUserId(app))).setup().get();
        profile.findViewById(R.id.fab).performClick();
        // The fab starts an activity for result; answering it with RESULT_OK and the file URI acts
        // as the user picking that file.
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // runIntentService runs the service the profile started and returns its intent; the check
        // pins that the pick led to UploadVideoService.
        assertEquals(UploadVideoService.class.getName(), AppProcess.runIntentService(profile).getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text line of the notification posted under id 11.
        return shadowOf(nm).getNotification(11).extras.getString("android.text");
    }

    @Test
    public void pickedVideoUploadsUnderItsName() throws Exception {
        MainApplication app = Screens.signIn("vera", "vera-pass3");
        // Reading the picked file needs the external storage read permission, granted before the
        // pick.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File video = new File(app.getCacheDir(), "choir.mp4");
        // The content is 64 KiB of zero bytes; only the file name is checked on the server.
        Files.write(video.toPath(), new byte[64 * 1024]);

        assertEquals(app.getString(R.string.video_upload_success), upload(app, video));
        // Asks the API for the videos of uid 1003 and expects the first one to carry the file name
        // as its title.
        JSONArray videos = ApiClient.getInstance().execute(new ParamsRequest("video.getVideos").addParam("uid", "1003"))
                .getJsonObject().getJSONArray("videos");
        assertEquals("choir.mp4", videos.getJSONObject(0).getString("title"));

        // a file that is gone by the time the upload starts
        assertEquals(app.getString(R.string.video_upload_failed), upload(app, new File(app.getCacheDir(), "gone.mp4")));
    }
}
