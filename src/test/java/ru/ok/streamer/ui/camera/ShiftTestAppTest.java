/*
 * Measures the karaoke delay through the settings path with a simulated room. An audio-track
 * listener notes the frame at which the probe should come back. The audio-record source then
 * writes a short pulse into the microphone stream at that frame. The test goes from the main tab
 * to the profile, then settings, then the shift-test preference, grants the microphone, and starts
 * the test. It waits for the done status and then checks the stored shift.
 */
package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.app.Application;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.karaoke.shift.ShiftPreferences;
import ru.ok.streamer.ui.karaoke.shift.ShiftTestActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.settings.SettingsActivity;
import ru.ok.streamer.ui.settings.SettingsFragment;

/** The karaoke delay test from settings: the microphone hears the speaker's probe 300 ms later, and that delay is kept. */
@RunWith(AppTestRunner.class)
public class ShiftTestAppTest {
    /**
     * Frames per second, used to turn milliseconds into frame counts; 300 ms is 44100 * 300 / 1000
     * = 13230 frames.
     */
    private static final int RATE = 44100;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @After
    public void quietRoom() {
        // Removes the simulated microphone so later tests do not read this room's pulse.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void delayTestKeepsTheMeasuredDelay() throws Exception {
        MainApplication app = CameraApp.device();
        // the room: what the speaker plays reaches the microphone 300 ms later
        AtomicLong heard = new AtomicLong();
        // -1 means no probe has been played yet, so the microphone returns silence until the first
        // track write.
        AtomicLong echo = new AtomicLong(-1);
        // Each track write moves the echo start to the frames heard so far plus 13230. For
        // example, a write after 4410 frames puts the pulse at frame 17640.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> echo.set(heard.get() + RATE * 300 / 1000));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                long first = heard.get();
                for (int i = 0; i < size / 2; i++) {
                    long frame = first + i;
                    // Each frame is a 16-bit mono sample. The pulse lasts RATE / 20 = 2205 frames
                    // (50 ms) at amplitude 16000, and every other frame is zero.
                    short sample = (short) (echo.get() >= 0 && frame >= echo.get() && frame < echo.get() + RATE / 20 ? 16000 : 0);
                    // Writes little-endian bytes (low byte, then high byte) at absolute indexes,
                    // so the buffer's position is left where it was.
                    buffer.put(buffer.position() + 2 * i, (byte) sample).put(buffer.position() + 2 * i + 1, (byte) (sample >> 8));
                }
                // Moves the microphone's frame clock forward by the frames just delivered, which
                // keeps the echo frames lined up with what has been heard.
                heard.addAndGet(size / 2);
                try {
                    // The short sleep keeps the capture thread from racing through simulated time
                    // in a tight loop.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(profile).clickMenuItem(R.id.menu_navigation_item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.findPreference(settings.getString(R.string.pref_karaoke_shift_test)).performClick();
        // the microphone is asked for first
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        shadowOf((Application) app).grantPermissions(asked.requestedPermissions);
        // Supplies one result, 0 (granted), so it covers a single requested permission.
        fragment.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ActivityController<ShiftTestActivity> screen = Robolectric.buildActivity(ShiftTestActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ShiftTestActivity test = screen.get();

        test.findViewById(R.id.btn_start_test).performClick();
        // The measurement is asynchronous; the done text in the status view is taken to mean the
        // delay has been measured and saved.
        waitFor(() -> test.getString(R.string.sound_settings_done).equals(((TextView) test.findViewById(R.id.tv_status)).getText().toString()));
        // leaving the screen stops the capture
        screen.pause().stop().destroy();
        int shift = ShiftPreferences.loadShift(app);
        // the echo's 300 ms, and the microphone's buffering on top
        assertTrue("measured " + shift, shift >= 300 && shift <= 350);
    }
}
