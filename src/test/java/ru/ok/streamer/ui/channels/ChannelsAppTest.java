package ru.ok.streamer.ui.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.channels.profile.ChannelProfileActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** The Channels tab: categories as tabs, a category's channels, a channel's page with its videos, subscribing. */
@RunWith(AppTestRunner.class)
public class ChannelsAppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts a card shows, top to bottom. */
    private static List<String> shown(View card) {
        List<String> texts = new ArrayList<>();
        if (card.getVisibility() != View.VISIBLE) return texts;
        if (card instanceof TextView) texts.add(((TextView) card).getText().toString());
        if (card instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) texts.addAll(shown(((ViewGroup) card).getChildAt(i)));
        return texts;
    }

    /** A live badge is shown and has a size, so it draws. */
    private static void assertBadgeShown(View badge) {
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(badge.getWidth() > 0 && badge.getHeight() > 0 && badge.getBackground() != null);
    }

    /** The colour the channel row's subscribe button shows. */
    private static int subscribeColour(View row) {
        return ((GradientDrawable) ((ImageView) row.findViewById(R.id.channel_ln_item__subscribe)).getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void categoryChannelPageAndSubscribe() throws Exception {
        MainActivity main = SignedInApp.start("anna", "anna-pass1");
        main.findViewById(R.id.tab_channels).performClick();
        SignedInApp.idle();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        TabLayout tabs = tab.findViewById(R.id.channel_categories__fragment_tabs);
        // the top tab, then the server's categories under their translated names
        SignedInApp.waitFor("the categories", () -> tabs.getTabCount() == 3);
        assertEquals("Top", tabs.getTabAt(0).getText().toString());
        assertEquals("Music", tabs.getTabAt(1).getText().toString());
        assertEquals("Travel", tabs.getTabAt(2).getText().toString());

        ViewPager pager = tab.findViewById(R.id.channel_categories__fragment_pager);
        // the top tab's cards: a video's title and its viewers, no empty line
        RecyclerView top = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.list);
        SignedInApp.waitFor("the top videos", () -> top.getChildCount() > 0);
        assertEquals(List.of("Jazz evening live", "30"), shown(top.getChildAt(0)));
        assertBadgeShown(top.getChildAt(0).findViewById(R.id.live));

        tabs.getTabAt(1).select();
        SignedInApp.idle();
        ChannelCategoryFragment music = (ChannelCategoryFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 1);
        RecyclerView channels = music.getView().findViewById(R.id.list);
        SignedInApp.waitFor("the music channels", () -> channels.getChildCount() > 0);
        // both lists' ends are padded clear of the bottom bar: scrolled to the end, the last row stops above it
        SignedInApp.assertEndClearsBottomBar(main, top);
        SignedInApp.assertEndClearsBottomBar(main, channels);
        View club = channels.getChildAt(0);
        assertEquals("Live Music Club", text(club, R.id.channel_ln_item__name_channel));
        assertEquals("300 views, 1 subscriber", text(club, R.id.channel_ln_item__info_channel));
        RecyclerView strip = club.findViewById(R.id.channel_ln_item__recycler_view);
        int notSubscribed = subscribeColour(club);
        assertEquals("Jazz evening live", text(strip.getChildAt(0), R.id.movie_ln_item_horizontal__name));
        // the stream on air shows its live badge
        assertBadgeShown(strip.getChildAt(0).findViewById(R.id.movie_ln_item_horizontal__live));

        // the channel's page: its name and counts, its videos; she subscribes
        // a tap on the channel's name reaches the row's info block
        ((View) club.findViewById(R.id.channel_ln_item__name_channel).getParent()).performClick();
        ChannelProfileActivity page = SignedInApp.next(main, ChannelProfileActivity.class);
        assertEquals("Live Music Club", text(page.getWindow().getDecorView(), R.id.activity_profile_channel__channel_name));
        assertEquals("300 views, 1 subscriber", text(page.getWindow().getDecorView(), R.id.activity_profile_channel__channel_subs));
        SignedInApp.waitFor("the channel's videos", () -> page.findViewById(R.id.list) != null
                && ((RecyclerView) page.findViewById(R.id.list)).getChildCount() > 0);
        assertEquals("Jazz evening live", text(((RecyclerView) page.findViewById(R.id.list)).getChildAt(0), R.id.name));
        assertEquals(page.getString(R.string.subscribe), text(page.getWindow().getDecorView(), R.id.subscribe));
        page.findViewById(R.id.subscribe_container).performClick();
        assertEquals(page.getString(R.string.you_subsribe), text(page.getWindow().getDecorView(), R.id.subscribe));
        // the stand-in has her among the channel's subscribers: the category shows the new count
        View progress = music.getView().findViewById(R.id.progress);
        SignedInApp.reloadUntil("her subscription", music::onRefresh, progress, () -> channels.getChildCount() > 0
                && "300 views, 2 subscribers".equals(text(channels.getChildAt(0), R.id.channel_ln_item__info_channel)));
        // the row's subscribe button shows she is subscribed, and not after she unsubscribes
        assertNotEquals(notSubscribed, subscribeColour(channels.getChildAt(0)));
        // and she unsubscribes
        page.findViewById(R.id.subscribe_container).performClick();
        assertEquals(page.getString(R.string.subscribe), text(page.getWindow().getDecorView(), R.id.subscribe));
        SignedInApp.reloadUntil("her unsubscription", music::onRefresh, progress, () -> channels.getChildCount() > 0
                && "300 views, 1 subscriber".equals(text(channels.getChildAt(0), R.id.channel_ln_item__info_channel)));
        assertEquals(notSubscribed, subscribeColour(channels.getChildAt(0)));
    }
}
