/*
 * Drives the live tab from a signed-in main screen into CameraCaptureActivity and checks which
 * first step it shows. Each test signs in through SignedInApp, grants the capture screen's
 * required permissions, taps the live tab and takes the camera screen it started. For an account
 * with a group, the profile pager holds two pages, its own profile first and the group second, and
 * selecting the group puts GroupPrivacyFragment in the container; for a member without admin
 * rights the profile chooser does not appear.
 */
package ru.ok.streamer.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.camera.GroupPrivacyFragment;
import ru.ok.streamer.ui.camera.UserCreateStreamFragment;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** Going live as oneself or as one of one's groups. */
@RunWith(AppTestRunner.class)
public class SelectProfileAppTest {

    @Test
    public void sheGoesLiveAsHerGroup() throws Exception {
        MainActivity main = SignedInApp.start("anna", "anna-pass1");
        // Granted before the tab is tapped, so the camera screen opens with every permission in
        // REQUIRED_PERMISSIONS already held.
        shadowOf(main.getApplication()).grantPermissions(CameraCaptureActivity.REQUIRED_PERMISSIONS);
        main.findViewById(R.id.tab_live).performClick();
        CameraCaptureActivity camera = SignedInApp.next(main, CameraCaptureActivity.class);
        // The fragment alone is not enough: the wait also needs both pages in the adapter, page 0
        // for the account itself and page 1 for its group.
        SignedInApp.waitFor("the profiles", () -> camera.getSupportFragmentManager().findFragmentByTag("SelectProfileFragment") != null
                && ((ViewPager) camera.findViewById(R.id.pager)).getAdapter().getCount() == 2);
        View select = camera.getSupportFragmentManager().findFragmentByTag("SelectProfileFragment").getView();
        // These views are read once and checked again after the swipe, so the fragment is expected
        // to update these same views when the page changes.
        TextView name = select.findViewById(R.id.name);
        TextView subscribers = select.findViewById(R.id.subs);
        assertEquals("Anna Petrova", name.getText().toString());
        assertEquals("1 subscriber", subscribers.getText().toString());

        // she swipes to her group, with its channel's subscribers, and picks it
        ((ViewPager) select.findViewById(R.id.pager)).setCurrentItem(1, false);
        SignedInApp.idle();
        assertEquals("Live Music Club", name.getText().toString());
        assertEquals("1 subscriber", subscribers.getText().toString());
        select.findViewById(R.id.button_select).performClick();
        // Advances the main looper by one second so work posted after the select tap has run
        // before the container's fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(GroupPrivacyFragment.class, camera.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    /** A member who is no admin of her group goes live as herself only: no choice of profile. */
    @Test
    public void aMemberGoesLiveAsHerself() throws Exception {
        MainActivity main = SignedInApp.start("vera", "vera-pass3");
        shadowOf(main.getApplication()).grantPermissions(CameraCaptureActivity.REQUIRED_PERMISSIONS);
        main.findViewById(R.id.tab_live).performClick();
        CameraCaptureActivity camera = SignedInApp.next(main, CameraCaptureActivity.class);
        // Waits for either outcome, so the test ends promptly and fails on the assertion below,
        // not on a timeout, if the chooser does show.
        SignedInApp.waitFor("the next step", () -> camera.getSupportFragmentManager().findFragmentByTag("SelectProfileFragment") != null
                || camera.getSupportFragmentManager().findFragmentById(R.id.container) instanceof UserCreateStreamFragment);
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("SelectProfileFragment"));
    }
}
