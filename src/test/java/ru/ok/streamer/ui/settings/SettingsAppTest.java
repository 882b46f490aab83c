/*
 * Signs in, opens settings the way a user does, and checks what individual settings do in the app,
 * at the stub server and in other screens. click finds a preference's adapter position by its key
 * string, scrolls it into view, waits for its row to be bound and taps it; choose then picks an
 * entry by its text from the list dialog that opens. Screens the taps start are built by
 * Robolectric from the intents recorded on the shadows. The stub API runs for the whole class,
 * while the Before method rebuilds the signed-in app and a fresh settings screen for each test.
 */
package ru.ok.streamer.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.profile.Screens.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.api.sdk.VK;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import core.live.config.PublisherConfig;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.Ui;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.camera.share.AppView;
import ru.ok.streamer.ui.camera.share.ShareActivity;
import ru.ok.streamer.ui.langs.SelectLanguagesActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.settings.feedback.FeedbackActivity;
import ru.ok.streamer.utils.ActivityTracker;
import ru.ok.streamer.utils.ThemeManager;

/** Settings, opened as a signed-in user opens them: the main screen's profile tab, then the profile's menu. */
@RunWith(AppTestRunner.class)
public class SettingsAppTest {
    private MainApplication app;
    /**
     * The night-theme test repoints this and the fragment at the rebuilt screen, so later helper
     * calls act on the live one.
     */
    private SettingsActivity settings;
    private SettingsFragment fragment;

    /**
     * Started once for the class, so every test's server-side changes stay at the stub for the
     * tests that follow.
     */
    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    @Before
    public void openSettingsFromOwnProfile() throws Exception {
        app = Screens.signIn("anna", "anna-pass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(profile).clickMenuItem(R.id.menu_navigation_item_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // The settings fragment is found by the id of the container that holds it, not by its
        // place in the fragment list.
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // the post-to-feed setting comes from video.getVideoSettings
        idleUntil(() -> !LoaderManager.getInstance(fragment).hasRunningLoaders());
    }

    /** Taps a setting's row in the list. */
    private void click(int key) throws Exception {
        RecyclerView list = fragment.getListView();
        // The preference adapter maps a key string to its adapter position, which can differ from
        // the order in the XML because of categories.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(settings.getString(key));
        // RecyclerView binds only rows near the view, so the row is scrolled to and awaited;
        // without this findViewHolderForAdapterPosition returns null for rows further down.
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets the click's effects, such as a dialog or a started activity, appear before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a list setting's dialog. */
    private void choose(int key, String entry) throws Exception {
        click(key);
        // The latest dialog is the one the click just opened; a list setting shows its entries as
        // the dialog's ListView.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Each row whose text equals the entry is clicked; with no match nothing is picked and
            // the caller's assertions fail.
            if (entry.equals(items.getItemAtPosition(i).toString())) shadowOf(items).performItemClick(i);
        }
        // Lets the dialog close and the preference's change handling run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nightThemeIsKeptAndTheScreenRebuilds() throws Exception {
        choose(R.string.pref_theme, "Night");
        assertEquals(ThemeManager.ThemeMode.NIGHT_MODE, ThemeManager.getInstance().getMode(app));
        // Masking keeps only the night bits of uiMode, for example UI_MODE_NIGHT_YES, and drops
        // the UI type bits that share the field.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // the open screens are built again in the night theme
        Activity rebuilt = ActivityTracker.getInstance().getActivities().stream()
                .filter(a -> a instanceof SettingsActivity && a != settings).findFirst().get();
        settings = (SettingsActivity) rebuilt;
        // The fragment is read again from the new activity, since the old one belongs to the
        // discarded screen.
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, settings.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Switching back from the rebuilt screen checks that the setting still works there.
        choose(R.string.pref_theme, "Day");
        assertEquals(ThemeManager.ThemeMode.DAY_MODE, ThemeManager.getInstance().getMode(app));
    }

    @Test
    public void videoQualityIsStoredAsTheCameraScreenReadsIt() throws Exception {
        choose(R.string.pref_max_video_size, "720p");
        // The "720p" entry is stored as the plain string "720" under the preference's key.
        assertEquals("720", PreferenceManager.getDefaultSharedPreferences(app).getString(settings.getString(R.string.pref_max_video_size), null));
        // the camera screen, opened from the main screen's go-live button, reads it for its stream and opens the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Robolectric reports no cameras until one is added; this one gets id 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_live).performClick();
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera screen must stay open and must have opened camera 0, the one added above.
        assertFalse(camera.isFinishing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The stream session's private config is read by reflection; 720 here is the stored "720"
        // as a number.
        assertEquals(720, ((PublisherConfig) ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "streamSession"), "config")).maxVideoSize);
    }

    @Test
    public void postToFeedIsSavedAtTheServer() throws Exception {
        click(R.string.pref_post_to_ok);
        // Saving goes through a loader, so the test waits until no loader is running before
        // reading the value back.
        idleUntil(() -> !LoaderManager.getInstance(fragment).hasRunningLoaders());
        // a new settings screen reads the saved value back
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment f = (SettingsFragment) again.getSupportFragmentManager().findFragmentById(R.id.container);
        idleUntil(() -> !LoaderManager.getInstance(f).hasRunningLoaders());
        assertTrue(((CheckBoxPreference) f.findPreference(settings.getString(R.string.pref_post_to_ok))).isChecked());
        // Tapped again and awaited, so the value at the stub, which lives for the whole class, is
        // switched back.
        click(R.string.pref_post_to_ok);
        idleUntil(() -> !LoaderManager.getInstance(fragment).hasRunningLoaders());
    }

    @Test
    public void sharingTargetsSignInToVkAndSwitchOff() throws Exception {
        click(R.string.pref_sharing);
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ShareActivity share = screen.get();
        // VK is expected as the first target in the screen's container.
        AppView vk = (AppView) ((ViewGroup) share.findViewById(R.id.container)).getChildAt(0);
        assertEquals("VK", ((TextView) vk.findViewById(R.id.name)).getText().toString());
        assertFalse(vk.isChecked());

        // not signed in to VK: the tap opens VK's sign-in, which answers with a token (to the screen turned sideways meanwhile)
        vk.performClick();
        // Robolectric records the sign-in launch as started for a result; it is kept so the result
        // can be sent back to it.
        Intent vkLogin = shadowOf(share).getNextStartedActivityForResult().intent;
        assertNotNull(vkLogin);
        // recreate() gives a new activity and new views, so the VK view is looked up again before
        // the result arrives.
        share = screen.recreate().get();
        vk = (AppView) ((ViewGroup) share.findViewById(R.id.container)).getChildAt(0);
        // The faked sign-in result carries a token, a user id and a creation time of now; the
        // toggle turning on shows the screen accepted it.
        shadowOf(share).receiveResult(vkLogin, Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=vk-token&user_id=77&created=" + System.currentTimeMillis()));
        assertTrue(vk.isChecked());

        // switched off: the app asks, then signs out of VK
        vk.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the confirmed sign-out run before the toggle and the SDK's state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vk.isChecked());
        // The SDK itself must report no VK sign-in, not just the toggle.
        assertFalse(VK.isLoggedIn());
    }

    @Test
    public void spokenLanguagesAreSavedOnLeaving() throws Exception {
        click(R.string.pref_languages);
        Intent languages = shadowOf(settings).getNextStartedActivity();
        ActivityController<SelectLanguagesActivity> screen = Robolectric.buildActivity(SelectLanguagesActivity.class, languages).setup();
        RecyclerView list = screen.get().findViewById(R.id.list);
        // Waits until the three languages have loaded; the second row is Russian.
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals("Russian", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        list.getChildAt(1).performClick();
        // Languages are saved on leaving, so the screen is paused and stopped and the API service
        // then run for it before reading back.
        screen.pause().stop();
        AppProcess.runApiService(screen.get());

        // A new screen built from the same intent reads back what was saved: the tapped row is
        // checked and the first row still is not.
        SelectLanguagesActivity again = Robolectric.buildActivity(SelectLanguagesActivity.class, languages).setup().get();
        RecyclerView checked = again.findViewById(R.id.list);
        idleUntil(() -> checked.getChildCount() == 3);
        assertTrue(((CheckBox) checked.getChildAt(1).findViewById(R.id.spoken)).isChecked());
        assertFalse(((CheckBox) checked.getChildAt(0).findViewById(R.id.spoken)).isChecked());
    }

    @Test
    public void sendLogsSharesTheLogFile() throws Exception {
        // Storage is granted first, so the tap shares the logs at once with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.string.pref_send_logs);
        // The started intent is a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The attached log file is served through the app's own content provider authority.
        assertEquals("ru.ok.live.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void sendLogsAsksForStorageThenSharesTheLogFile() throws Exception {
        click(R.string.pref_send_logs);
        // Without the grant, Robolectric records the permission request as a started activity with
        // this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(settings).getNextStartedActivity().getAction());
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // Robolectric does not call back on its own; a new int[n] is all zeros, and 0 is
        // PERMISSION_GRANTED, so every asked permission reads as granted.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void withdrawalInfoOpensTheWithdrawalPage() throws Exception {
        click(R.string.pref_donates_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's select button must open the withdrawal page in a browser via ACTION_VIEW.
        dialog.findViewById(R.id.button_select).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://api.ok.ru/help/withdrawal", page.getDataString());
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        click(R.string.pref_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The dialog's text found through the word Version must read exactly the expected version
        // line.
        assertEquals("Version 1.6.46", Ui.find(about.getWindow().getDecorView(), "Version").getText().toString());
    }

    @Test
    public void termsShowTheBundledPage() throws Exception {
        click(R.string.pref_uses_pol);
        UsesPolicyActivity terms = Robolectric.buildActivity(UsesPolicyActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl();
        try (InputStream page = terms.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The page must decode as UTF-8 and hold a heading, which shows a real page was
            // bundled.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h1>"));
        }
    }

    @Test
    public void reportAProblemMailsOrElseOpensTheFeedbackForm() throws Exception {
        click(R.string.pref_report_problem);
        // Robolectric resolves any intent by default, so the first tap goes to a mailto address.
        assertEquals("mailto", shadowOf(settings).getNextStartedActivity().getData().getScheme());
        // a device with no mail app
        shadowOf(app).checkActivities(true);
        click(R.string.pref_report_problem);
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.email)).setText("anna@mail.example");
        // An email alone leaves send disabled; the message must be filled in as well.
        assertFalse(form.findViewById(R.id.send).isEnabled());
        ((EditText) form.findViewById(R.id.message)).setText("The map does not move");
        form.findViewById(R.id.send).performClick();
        // Sending shows the thanks toast and closes the form.
        assertEquals(form.getString(R.string.thanks_for_feedback), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }
}
