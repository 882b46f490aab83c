/*
 * Robolectric tests that drive the camera screen while live, against the API stub started once for
 * the class. Each test gets a device from CameraApp, opens the camera activity, goes live with the
 * first choice from CameraApp.choose, then works through menu items and views. Asynchronous
 * results such as downloads, server frames and toasts are polled with waitFor rather than asserted
 * at once. goalDialog and row are shared lookups: the first opens the donation goal dialog, the
 * second finds a filter strip row by its title.
 */
package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import ok.android.api.service.ApiService;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.Ui;
import ru.ok.streamer.chat.ChatPeer;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.ui.profile.Screens;

/** While live: the stream menu, the flashlight, the camera switch, a filter and a mask. */
@RunWith(AppTestRunner.class)
public class LiveControlsAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        // Runs once before all tests, so every test's API calls reach the stub instead of a real
        // server.
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void flashlightCameraSwitchFilterAndMask() throws Exception {
        MainApplication app = CameraApp.device();
        // the back camera has a torch
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera 0 is given "off,torch" as its flash modes so that the flashlight can choose
        // torch; the test later reads this same Parameters object to check the mode the menu set.
        Camera back = Camera.open(0);
        Camera.Parameters backParameters = back.getParameters();
        backParameters.set("flash-mode-values", "off,torch");
        back.release();
        CameraCaptureActivity camera = CameraApp.open(app);
        CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Controls");
        // on the dark preview: the viewer count in white, and the top row (the connection indicator at its end)
        // stops short of the Close button
        Ui.layout(camera);
        assertEquals(Color.WHITE, ((TextView) camera.findViewById(R.id.views_count)).getCurrentTextColor());
        // The live indicator's right edge may touch but not pass the Close button's left edge.
        assertTrue(camera.findViewById(R.id.live_layout).getRight() <= camera.findViewById(R.id.close).getLeft());

        // the menu: a sheet across the screen's bottom, over the camera screen (not a box inside the screen's edges)
        camera.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) CameraApp.fragment(camera, "MenuSheet");
        // The sheet's container must be as wide as the decor view, so it spans the whole window
        // rather than sitting in an inset dialog box.
        assertEquals(camera.getWindow().getDecorView().getWidth(), ((View) sheet.getView().getParent()).getWidth());
        // Dismissed so that the menu helper below opens a fresh sheet for the flashlight item.
        sheet.dismiss();
        CameraApp.menu(camera, R.string.menu_flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, backParameters.getFlashMode());

        camera.findViewById(R.id.change_camera).performClick();
        // Switching from the back camera, id 0, must reopen the device with id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        CameraApp.menu(camera, R.string.menu_video_filters);
        RecyclerView strip = camera.findViewById(R.id.filters_recycler);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // the server's filters that the app bundles, under the server's titles
        waitFor(() -> row(strip, "Sepia") != null);
        // The adapter count covers every item, including rows not yet attached, whereas row only
        // searches attached children.
        assertEquals(4, strip.getAdapter().getItemCount());
        row(strip, "Sepia").performClick();
        waitFor(() -> row(strip, "Sepia").isSelected());

        // the mask button: the server's mask downloads, then applies
        waitFor(() -> camera.findViewById(R.id.face_detect_mask).getVisibility() == View.VISIBLE);
        // the bar's buttons show: each a plate with its word
        for (int id : new int[]{R.id.face_detect_mask, R.id.change_camera, R.id.more}) {
            assertNotNull(camera.findViewById(id).getBackground());
            assertTrue(Ui.find(camera.findViewById(id), "").getText().length() > 0);
        }
        camera.findViewById(R.id.face_detect_mask).performClick();
        // The mask's downloaded file is expected under the files directory in remote_filter_cache,
        // named after the mask.
        File scene = new File(app.getFilesDir(), "remote_filter_cache/m1");
        waitFor(() -> row(strip, "Frame") != null);
        row(strip, "Frame").performClick();
        waitFor(scene::exists);
        // The cached file must hold shader source that begins with the scene function, not an
        // error body.
        assertTrue(new String(Files.readAllBytes(scene.toPath())).startsWith("vec4 scene("));
        waitFor(() -> row(strip, "Frame").isSelected());
    }

    /** The photo asks for storage first; the camera's next frame goes to the gallery. */
    @Test
    public void photo() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Photo");
        CameraApp.menu(camera, R.string.menu_photo);
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        shadowOf((Application) app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        // Reflection reaches the activity's private streamSession field and then its camera,
        // because the test has to push a preview frame into that exact device.
        Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "streamSession"), "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        // An NV21 frame takes one and a half bytes per pixel: for example, 640 by 480 gives
        // 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 in every byte gives a flat mid-grey image, with neutral chroma.
        java.util.Arrays.fill(frame, (byte) 128);
        shadowOf(device).invokePreviewCallback(frame);
        waitFor(() -> camera.getString(R.string.photo_ready).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the goal dialog from the stream menu and waits until its fragment is attached before
     * returning the AlertDialog inside it; it is used both to set the goal and to reopen it.
     */
    private static AlertDialog goalDialog(CameraCaptureActivity camera) throws Exception {
        CameraApp.menu(camera, R.string.menu_donation_target);
        waitFor(() -> CameraApp.fragment(camera, "DonationTargetDialog") != null);
        return (AlertDialog) ((DialogFragment) CameraApp.fragment(camera, "DonationTargetDialog")).getDialog();
    }

    @Test
    public void donationGoalThatViewersSee() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        String vid = CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Goal");
        // Boris watches the stream through his own session, and the frames he receives are checked
        // below.
        CameraApp.Viewer boris = new CameraApp.Viewer(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid);

        AlertDialog dialog = goalDialog(camera);
        // an amount without its title can't be saved
        ((EditText) dialog.findViewById(R.id.number)).setText("1000");
        // Save stays disabled while the title is empty, even with an amount filled in.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.text)).setText("New lens");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the queued API service so the goal request actually reaches the stub.
        AppProcess.runApiService(camera);

        // Waits until some frame Boris received parses as a donation status carrying both the
        // amount and the title.
        waitFor(() -> boris.received.stream().anyMatch(f -> {
            DonateStatus status = DonateStatus.fromJson(f);
            return status != null && status.target != null && status.target.goalValue == 1000 && "New lens".equals(status.target.description);
        }));
        // a viewer who comes later is given the goal too
        ChatPeer vera = new ChatPeer("vera", "vera-pass3", vid, PlayerDataManager.Role.Viewer);
        waitFor(() -> vera.donateStatus != null && vera.donateStatus.target != null && vera.donateStatus.target.goalValue == 1000);
        // The chat is destroyed so this peer does not stay connected after its check.
        vera.chat.destroy();

        // the menu offers the saved goal again; kept unchanged, it is not saved again
        AlertDialog again = goalDialog(camera);
        assertEquals("1000", ((EditText) again.findViewById(R.id.number)).getText().toString());
        assertEquals("New lens", ((EditText) again.findViewById(R.id.text)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every service start queued since the save; none may be ApiService, which shows an
        // unchanged goal sends no request.
        for (Intent next; (next = shadowOf(camera).getNextStartedService()) != null; ) {
            assertNotEquals(ApiService.class.getName(), next.getComponent().getClassName());
        }
    }

    /**
     * Checks only the rows currently attached to the strip and returns null when no title matches,
     * which keeps the waitFor loops above polling. Every row must have a title view.
     */
    private static View row(RecyclerView strip, String title) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (title.equals(((TextView) strip.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return strip.getChildAt(i);
            }
        }
        return null;
    }
}
