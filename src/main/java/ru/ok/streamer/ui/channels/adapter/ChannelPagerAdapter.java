/*
 * Serves a fixed list of pages to a view pager through FragmentStatePagerAdapter, each page
 * pairing a fragment with a title. The list is copied in the constructor and never changed
 * afterwards.
 */
package ru.ok.streamer.ui.channels.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.ui.movies.TopMoviesFragment;

public class ChannelPagerAdapter extends FragmentStatePagerAdapter {

    private final List<ChannelPagerAdapter.PageItem> items = new ArrayList<>();

    public ChannelPagerAdapter(FragmentManager fm, List<PageItem> items) {
        super(fm);
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int i) {
        // Returns the stored instance rather than a new one, so the same fragment object backs the
        // page each time the pager asks for it.
        return items.get(i).fragment;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return items.get(i).title;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate a TopMoviesFragment page on
        // notifyDataSetChanged, while other pages keep their place.
        if (object instanceof TopMoviesFragment)
            return POSITION_NONE;
        return super.getItemPosition(object);
    }

    public static class PageItem {
        public final Fragment fragment;
        public final String title;
        public final String subtitle;
        /**
         * Package-private, so only this package reads the click statistics parameter.
         */
        final ClickStats.ClickParam pageInfo;

        public PageItem(Fragment f, String t, String st, ClickStats.ClickParam pageInfo) {
            fragment = f;
            title = t;
            subtitle = st;
            this.pageInfo = pageInfo;
        }
    }
}
