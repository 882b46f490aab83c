/*
 * Tests the user profile screen as a signed-in seed user against the stub API: her own profile
 * from the main screen's profile tab, another user's profile from her subscribers tab, and the
 * blocked users list in settings. Helpers open each screen as the app does, a click that records
 * an intent and then an activity built from that intent, and wait for loaded header text before
 * any check reads the views. Work the app queues is run by hand, the intent and API services, with
 * the main looper idled in between. Results are then read from the stub server through CameraApp,
 * or from a revisit of the screen.
 */
package ru.ok.streamer.ui.profile.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.profile.Screens.idleUntil;
import static ru.ok.streamer.ui.profile.Screens.rowText;
import static ru.ok.streamer.ui.profile.Screens.tab;
import static ru.ok.streamer.ui.profile.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import ru.ok.api.video.model.Video;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.ui.camera.CameraApp;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.blacklist.BlackListActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.ui.settings.SettingsActivity;
import ru.ok.streamer.ui.settings.SettingsFragment;

/** Profiles as anna sees them: her own from the main screen's profile tab, Boris's from her subscribers. */
@RunWith(AppTestRunner.class)
public class UserProfileAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        // Started once for the class; the login in signIn below sends its request to this server.
        ApiStubTestBase.startApiStub();
    }

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each one starts from a stored session.
        Screens.signIn("anna", "anna-pass1");
    }

    private static UserProfileActivity visit(Intent profile) throws Exception {
        // Visits wait on the subscriber count field, so they return only once it holds text.
        return Screens.visit(UserProfileActivity.class, profile, R.id.channel_subs);
    }

    private static UserProfileActivity revisitUntil(Intent profile, Predicate<UserProfileActivity> shown) throws Exception {
        return Screens.revisitUntil(UserProfileActivity.class, profile, R.id.channel_subs, shown);
    }

    /**
     * Each call builds a new main activity and a new profile, then waits for the name to show.
     */
    private static UserProfileActivity ownProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idleUntil(() -> "Anna Petrova".equals(text(profile, R.id.channel_name)));
        return profile;
    }

    /** The intent of Boris's profile, as the row in anna's subscribers tab opens it. */
    private static Intent borisFrom(UserProfileActivity own) throws Exception {
        // Tab 2 is the subscribers tab; its first row is the other user, and its click records
        // that user's profile intent.
        tab(own, 2).getChildAt(0).performClick();
        return shadowOf(own).getNextStartedActivity();
    }

    /** On her profile's Videos tab she taps the upload button it shows and picks a video file: the app uploads it. */
    private static void uploadVideo(UserProfileActivity own, String name) throws Exception {
        // The storage permission is granted before the upload button is pressed.
        shadowOf(own.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(own.getCacheDir(), name);
        // The file is 64 KiB of zero bytes; only its name is checked later.
        Files.write(file.toPath(), new byte[64 * 1024]);
        ((TabLayout) own.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The upload button is checked only after tab 1 (Videos) is selected and the looper idled.
        assertTrue(own.findViewById(R.id.fab).isShown());
        own.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(own).getNextStartedActivityForResult();
        // The picked file returns as a file URI in the result's data intent.
        shadowOf(own).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload is sent only when the queued service is run here.
        AppProcess.runIntentService(own);
    }

    /** The header shows the avatar pager and, under it, the name, city and subscriber count, each laid out with a size. */
    private static void assertHeaderShown(UserProfileActivity profile) {
        shadowOf(Looper.getMainLooper()).idle();
        // Sizes are checked rather than visibility, so a view laid out at zero size fails the
        // check.
        assertTrue(profile.findViewById(R.id.user_pager).getHeight() > 0);
        for (int id : new int[] {R.id.channel_name, R.id.channel_location, R.id.channel_subs}) {
            assertTrue(profile.findViewById(id).getWidth() > 0);
        }
    }

    @Test
    public void ownProfileShowsHeaderCountsAndTabs() throws Exception {
        // The upload is made from one profile instance and a new one is built, so its Videos tab
        // loads with the upload.
        uploadVideo(ownProfile(), "holiday.mp4");
        UserProfileActivity profile = ownProfile();
        assertHeaderShown(profile);
        assertEquals("Moscow, Russia", text(profile, R.id.channel_location));
        // Checking only the "1 " prefix leaves the word after the count unchecked.
        assertTrue(text(profile, R.id.channel_subs).startsWith("1 "));
        TabLayout tabs = profile.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Subscriptions", tabs.getTabAt(3).getText().toString());
        assertEquals("Morning walk on Red Square", rowText(tab(profile, 0), 0, R.id.name));
        // her videos: the file she uploaded, not her broadcasts
        RecyclerView videos = tab(profile, 1);
        // Exactly one row: the uploaded file, while broadcasts show on tab 0.
        assertEquals(1, videos.getChildCount());
        assertEquals("holiday.mp4", rowText(videos, 0, R.id.name));
        assertEquals("Boris Ivanov", rowText(tab(profile, 2), 0, R.id.name));
        // she deletes it from its row's menu: the row goes, and the server has it no more
        View row = tab(profile, 1).getChildAt(0);
        // The row's tag holds its Video; its id is kept to query the stub server after the delete.
        String vid = ((Video) row.getTag(R.id.tag_movie)).id;
        row.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow gives the popup's listener, which is called with the delete item directly.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        shadowOf(Looper.getMainLooper()).idle();
        // Found by the fragment tag "DeleteMovieFragmentDialog"; idling first lets the fragment
        // transaction run.
        DialogFragment confirm = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("DeleteMovieFragmentDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete is sent only when the queued API request is run here.
        AppProcess.runApiService(profile);
        idleUntil(() -> videos.getChildCount() == 0);
        // No toast at all is expected after the delete.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(CameraApp.video(vid));
    }

    @Test
    public void ownVideoIsRenamedAndDeletedWhileTheScreenTurns() throws Exception {
        uploadVideo(ownProfile(), "trip.mp4");
        // A controller is kept rather than the activity so recreate() can turn the screen.
        ActivityController<UserProfileActivity> own = Robolectric.buildActivity(UserProfileActivity.class, ownProfile().getIntent()).setup();
        View row = tab(own.get(), 1).getChildAt(0);
        String vid = ((Video) row.getTag(R.id.tag_movie)).id;
        row.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.rename));
        shadowOf(Looper.getMainLooper()).idle();
        // the screen turns with the dialog open; Save still renames the video
        UserProfileActivity turned = own.recreate().get();
        idleUntil(() -> "Anna Petrova".equals(text(turned, R.id.channel_name)));
        AlertDialog edit = (AlertDialog) ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("EditMovieDialog")).getDialog();
        ((EditText) edit.findViewById(R.id.text_title)).setText("Trip to Kazan");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rename reaches the stub server only once the API service runs; the title is read
        // back from it.
        AppProcess.runApiService(turned);
        assertEquals("Trip to Kazan", CameraApp.video(vid).title);
        // and once more with the delete confirmation open; Yes still deletes it
        tab(turned, 1).getChildAt(0).findViewById(R.id.menu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        shadowOf(Looper.getMainLooper()).idle();
        // The second turn uses the same controller, this time with the delete confirmation open.
        UserProfileActivity again = own.recreate().get();
        idleUntil(() -> "Anna Petrova".equals(text(again, R.id.channel_name)));
        DialogFragment confirm = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("DeleteMovieFragmentDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(again);
        assertNull(CameraApp.video(vid));
    }

    @Test
    public void anotherUserIsSubscribedToAndUnsubscribed() throws Exception {
        Intent borisProfile = borisFrom(ownProfile());
        UserProfileActivity boris = visit(borisProfile);
        assertEquals("Boris Ivanov", text(boris, R.id.channel_name));
        // The count must start at "0 " before she subscribes.
        assertTrue(text(boris, R.id.channel_subs).startsWith("0 "));
        assertHeaderShown(boris);
        UserProfileActivity loaded = boris;
        // loaded is a final copy for the lambda, since boris is reassigned below; the wait ends
        // once the button reads subscribe.
        idleUntil(() -> loaded.getString(R.string.subscribe).equals(text(loaded, R.id.subscribe)));

        boris.findViewById(R.id.subscribe_container).performClick();
        assertEquals(boris.getString(R.string.you_subsribe), text(boris, R.id.subscribe));
        // Revisits until the server's count reads "1 ".
        boris = revisitUntil(borisProfile, p -> text(p, R.id.channel_subs).startsWith("1 "));
        assertEquals(boris.getString(R.string.you_subsribe), text(boris, R.id.subscribe));
        // her subscriptions tab lists him
        assertEquals("Boris Ivanov", rowText(tab(ownProfile(), 3), 0, R.id.name));

        // Unsubscribing: the button flips at once, then revisits wait for the count to read "0 "
        // again.
        boris.findViewById(R.id.subscribe_container).performClick();
        assertEquals(boris.getString(R.string.subscribe), text(boris, R.id.subscribe));
        revisitUntil(borisProfile, p -> text(p, R.id.channel_subs).startsWith("0 "));
    }

    /** Waits until the menu is the loaded profile's (his own settings hidden) and offers the expected block action. */
    private static void assertBlockTitle(Activity profile, int expected) throws Exception {
        // The menu is read from the toolbar; a hidden settings item marks it as built for someone
        // else's profile.
        Menu menu = ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu();
        BooleanSupplier shown = () -> !menu.findItem(R.id.menu_navigation_item_settings).isVisible()
                && menu.findItem(R.id.block).getTitle().toString().equals(profile.getString(expected));
        // Up to 100 rounds; each advances the looper clock 50 ms and sleeps 20 ms, so delayed
        // posts run too.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The title is asserted on its own first, so a mismatch reports both titles.
        assertEquals(profile.getString(expected), menu.findItem(R.id.block).getTitle().toString());
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void anotherUserIsBlockedThenUnblockedFromTheBlockedList() throws Exception {
        UserProfileActivity own = ownProfile();
        Intent borisProfile = borisFrom(own);
        UserProfileActivity boris = visit(borisProfile);
        // Before blocking, the menu offers block.
        assertBlockTitle(boris, R.string.block_user_short);
        ((Toolbar) boris.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.block, 0);
        // Waits for the success toast, which shows the block request is done.
        idleUntil(() -> boris.getString(R.string.block_user_success).equals(ShadowToast.getTextOfLatestToast()));
        assertBlockTitle(boris, R.string.unblock_user_short);
        // A new visit shows the server kept the block.
        assertBlockTitle(visit(borisProfile), R.string.unblock_user_short);

        // settings' blocked users list him; his row's button unblocks him
        ((Toolbar) own.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_navigation_item_settings, 0);
        // Settings is built from the intent the own profile's menu item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(own).getNextStartedActivity()).setup().get();
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(settings.getString(R.string.pref_black_list)).performClick();
        BlackListActivity blocked = Robolectric.buildActivity(BlackListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView list = blocked.findViewById(R.id.list);
        // Exactly one blocked user is expected.
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Boris Ivanov", rowText(list, 0, R.id.name));
        // The row's kick_user button unblocks him; the list must then empty.
        list.getChildAt(0).findViewById(R.id.kick_user).performClick();
        idleUntil(() -> list.getChildCount() == 0);
        // A new visit offers blocking again, so the server dropped the block.
        assertBlockTitle(visit(borisProfile), R.string.block_user_short);
    }
}
