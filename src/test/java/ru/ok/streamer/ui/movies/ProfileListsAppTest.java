/*
 * Walks one signed-in user through two profile pagers. The first is the group profile, opened from
 * the actor avatar on her feed card; its current page lists the group's streams. The second is her
 * own profile, opened from the profile tab; its first page lists her streams and its last tab
 * lists her subscriptions. Each page's list is found through page, and every check waits because
 * the lists load in the background.
 */
package ru.ok.streamer.ui.movies;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

/** Lists on profiles: a group's streams, one's own streams and subscriptions. */
@RunWith(AppTestRunner.class)
public class ProfileListsAppTest {

    /** The list of the pager's current page. */
    private static RecyclerView page(ViewPager pager) {
        // Asks instantiateItem for the current item, which for a fragment pager adapter returns
        // the fragment already made for that page. The cast holds only while the pager's pages are
        // fragments.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.list);
    }

    @Test
    public void groupStreamsOwnStreamsAndSubscriptions() throws Exception {
        MainActivity main = SignedInApp.start("vera", "vera-pass3");
        // the group's streams, from the group's card in her feed
        main.findViewById(R.id.tab_feed).performClick();
        SignedInApp.idle();
        View feed = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        SignedInApp.waitFor("the feed card", () -> ((RecyclerView) feed.findViewById(R.id.list)).getChildCount() > 0);
        feed.findViewById(R.id.avatar_actor).performClick();
        GroupProfileActivity group = SignedInApp.next(main, GroupProfileActivity.class);
        RecyclerView groupStreams = page(group.findViewById(R.id.pager));
        SignedInApp.waitFor("the group's streams", () -> SignedInApp.cards(groupStreams).contains("Jazz evening live 30"));

        // her own streams, recorded ones too, and the channels she follows: the group's
        main.findViewById(R.id.tab_profile).performClick();
        UserProfileActivity profile = SignedInApp.next(main, UserProfileActivity.class);
        ViewPager pager = profile.findViewById(R.id.pager);
        TabLayout tabs = profile.findViewById(R.id.tabs);
        // The tabs are filled only after the profile loads, so the wait also checks that at least
        // one tab exists before reading a page.
        SignedInApp.waitFor("her streams", () -> tabs.getTabCount() > 0 && SignedInApp.cards(page(pager)).contains("Rehearsal recording 8"));
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        SignedInApp.idle();
        // The tab at the pager's current item must read as subscriptions, which proves that
        // selecting the last tab moved the pager there.
        assertEquals(profile.getString(R.string.subscriptions), tabs.getTabAt(pager.getCurrentItem()).getText().toString());
        SignedInApp.waitFor("her subscriptions", () -> SignedInApp.texts(page(pager), R.id.name).contains("Live Music Club"));
        // There is exactly one subscription row, and its subscriber count reads 1.
        assertEquals(List.of("1"), SignedInApp.texts(page(pager), R.id.subscribers));
    }
}
