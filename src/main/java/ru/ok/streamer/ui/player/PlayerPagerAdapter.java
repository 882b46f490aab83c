/*
 * Supplies ViewPager2 with one stream page per tab key. addTabs appends keys in the given order,
 * merges their MovieTag data and refreshes the pager. createFragment maps a position to its key
 * and builds a StreamFragment from that key's data.
 */
package ru.ok.streamer.ui.player;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.MovieTag;

public class PlayerPagerAdapter extends FragmentStateAdapter {

    private final List<String> tabKeys;
    private final HashMap<String, MovieTag> tabData;

    public PlayerPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);
        tabKeys = new ArrayList<>();
        tabData = new HashMap<>();
    }

    /**
     * Keys are appended rather than replaced, so adding the same key twice yields two pages for
     * it. A repeated map key keeps the newer MovieTag.
     */
    public void addTabs(List<String> order, HashMap<String, MovieTag> streams){
        tabKeys.addAll(order);
        tabData.putAll(streams);
        notifyDataSetChanged();
    }

    @Override
    public Fragment createFragment(int position) {
        final String key = tabKeys.get(position);
        // A key with no entry in the map passes null data; the other arguments are fixed, with the
        // position given as the page index.
        return StreamFragment.newInstance(key, 0L, tabData.get(key), VideoSource.top.name(), position, 0);
    }

    @Override
    public int getItemCount() {
        return tabKeys.size();
    }
}
