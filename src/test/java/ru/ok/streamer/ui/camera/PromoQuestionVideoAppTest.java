/*
 * Checks that recording the promo question's video goes through the camera app and reaches the
 * question's video step. The promo screen asks for permissions when the video button is tapped.
 * Once they are granted it starts the recording screen for a result, and that screen in turn
 * starts a video-capture intent. The test plays the camera app by putting an empty video row into
 * the gallery. It hands that row back to the recording screen, then passes the recording screen's
 * result on to the promo screen. It then checks the arguments of the fragment that appears.
 */
package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.movies.promo.question.PromoQuestionActivity;
import ru.ok.streamer.ui.movies.promo.question.PromoQuestionVideoFragment;
import ru.ok.streamer.ui.video.VideoRecordingActivity;

/** The promo question's video: camera and microphone asked for, the recording screen records with the camera app. */
@RunWith(AppTestRunner.class)
public class PromoQuestionVideoAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        // Runs once for the class, before any test, so the screens' API calls have a server to
        // reach.
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void recordTheQuestionVideo() throws Exception {
        MainApplication app = CameraApp.device();
        PromoQuestionActivity promo = Robolectric.buildActivity(PromoQuestionActivity.class).setup().get();
        // Runs the main looper's pending tasks so that the screen's posted setup has run before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        promo.findViewById(R.id.video_question).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(promo).getLastRequestedPermission();
        shadowOf((Application) app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        promo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        ShadowActivity.IntentForResult recording = shadowOf(promo).getNextStartedActivityForResult();
        assertEquals(VideoRecordingActivity.class.getName(), recording.intent.getComponent().getClassName());
        // Builds the recording screen from the exact intent the promo screen started, so it gets
        // whatever extras the promo screen passed.
        VideoRecordingActivity recorder = Robolectric.buildActivity(VideoRecordingActivity.class, recording.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // the camera app records into the gallery
        Uri video = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(recorder).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(video));
        // Plays the recording screen finishing: its result code and data are delivered to the
        // promo screen against the original request intent.
        shadowOf(promo).receiveResult(recording.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        waitFor(() -> promo.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PromoQuestionVideoFragment);
        // the question's video step takes the recording (the camera app's, so not the app's to delete)
        android.os.Bundle question = promo.getSupportFragmentManager().findFragmentById(R.id.content).getArguments();
        assertEquals(video, question.getParcelable("EXTRA_PATH"));
        // The default of true makes this pass only when the flag was stored and set to false, not
        // when it is missing.
        assertEquals(false, question.getBoolean("EXTRA_REMOVED", true));
    }
}
