package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import ok.android.api.service.ApiService;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.ui.profile.Screens;

/** The donation goal: Anna, live, sets it from the stream menu; a viewer's chat hears of it. */
@RunWith(AppTestRunner.class)
public class DonationGoalAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @After
    public void leave() {
        CameraApp.closeAll();
    }

    private static AlertDialog goalDialog(CameraCaptureActivity camera) throws Exception {
        CameraApp.menu(camera, R.string.menu_donation_target);
        waitFor(() -> CameraApp.fragment(camera, "DonationTargetDialog") != null);
        return (AlertDialog) ((DialogFragment) CameraApp.fragment(camera, "DonationTargetDialog")).getDialog();
    }

    @Test
    public void theStreamerSetsAGoalThatViewersSee() throws Exception {
        MainApplication app = CameraApp.device();
        CameraCaptureActivity camera = CameraApp.open(app);
        String vid = CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Goal");
        CameraApp.Viewer boris = new CameraApp.Viewer(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid);

        AlertDialog dialog = goalDialog(camera);
        // an amount without its title can't be saved
        ((EditText) dialog.findViewById(R.id.number)).setText("1000");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.text)).setText("New lens");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(camera);

        waitFor(() -> boris.received.stream().anyMatch(f -> {
            DonateStatus status = DonateStatus.fromJson(f);
            return status != null && status.target != null && status.target.goalValue == 1000 && "New lens".equals(status.target.description);
        }));

        // the menu offers the saved goal again; kept unchanged, it is not saved again
        AlertDialog again = goalDialog(camera);
        assertEquals("1000", ((EditText) again.findViewById(R.id.number)).getText().toString());
        assertEquals("New lens", ((EditText) again.findViewById(R.id.text)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(camera).getNextStartedService()) != null; ) {
            assertNotEquals(ApiService.class.getName(), next.getComponent().getClassName());
        }
    }
}
