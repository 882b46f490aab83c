/*
 * Builds the ViewPager pages for search results, one per tab, and keeps every live page in step
 * with the latest SearchResult. The tabs are chosen once in the constructor from a boolean PMS
 * setting. instantiateItem inflates a page and lets its tab create the inner adapter. It wraps
 * that adapter in a LoadMoreAdapter keyed by entity type; destroyItem drops the page again. A pull
 * or the empty view's button marks all pages refreshing and asks the listener to refresh.
 * setSearchResult then pushes the new result into every tab and stops the spinners, and
 * hideLoadingFor clears one type's loading footer after a loadMore.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import ok.android.utils.LoadMoreAdapter;
import ok.android.utils.ScrollEndListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.api.search.model.EntityType;
import ru.ok.api.search.model.SearchResult;
import ru.ok.api.search.model.SearchItem;

import ru.ok.live.R;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.widget.ColorDividerDecoration;
import ru.ok.streamer.ui.widget.MovieListDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Pager of search result tabs. Each page is a SearchPageHolder with a pull-to-refresh list, and
 * all pages show the one shared search result.
 */
class SearchPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {

    private final Activity activity;
    private final SearchTabListener listener;
    private final String currentUserId;

    /**
     * These adapters stay null until their tab's createAdapter runs, which is why each tab's
     * updateData checks for null first.
     */
    private MovieListAdapter liveAdapter;
    private MovieListAdapter videoAdapter;
    private UserListAdapter userAdapter;
    private GroupSearchAdapter groupAdapter;

    /**
     * Stays null until the first setSearchResult; the tabs and canLoadMore read it through
     * SearchResultUtils.findResult.
     */
    private SearchResult searchResult;
    /**
     * Holds only the pages currently instantiated, so broadcasts such as setSearchResult and
     * setEmptyState reach just those.
     */
    private final List<SearchPageHolder> pages = new ArrayList<>();
    /**
     * One wrapper per entity type; a later page of the same type replaces the earlier entry.
     */
    private final Map<EntityType, LoadMoreAdapter> adaptersByType = new HashMap<>();

    /**
     * createAdapter stores the new adapter in the outer field before calling updateData, so the
     * null check passes and the page starts with the current result.
     */
    private final SearchTab userTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            userAdapter = new UserListAdapter(activity, listener, currentUserId);
            updateData();
            return userAdapter;
        }

        @Override
        public EntityType getEntityType() {
            return EntityType.USER;
        }

        @Override
        public void updateData() {
            if (userAdapter != null) {
                SearchItem user = SearchResultUtils.findResult(searchResult, getEntityType());
                // The users come from the USER item and the follow states from the result's
                // userChannels. Either may be null, and setData treats null as empty.
                userAdapter.setData(user != null ? user.users : null, searchResult != null ? searchResult.userChannels : null);
            }
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_users;
        }
    };

    private final SearchTab groupTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            groupAdapter = new GroupSearchAdapter(activity, listener);
            updateData();
            return groupAdapter;
        }

        @Override
        public EntityType getEntityType() {
            return EntityType.GROUP;
        }

        @Override
        public void updateData() {
            if (groupAdapter != null) {
                SearchItem sgroup = SearchResultUtils.findResult(searchResult, getEntityType());
                // The groups come from the GROUP item and the follow states from groupChannels,
                // with null passed when either is absent.
                groupAdapter.setData(sgroup != null ? sgroup.groups : null, searchResult != null ? searchResult.groupChannels : null);
            }
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_groups;
        }
    };

    private final SearchTab liveTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            liveAdapter = new MovieListAdapter(activity);
            updateData();
            return liveAdapter;
        }

        @Override
        public EntityType getEntityType() {
            return EntityType.VIDEO_LIVE;
        }

        @Override
        public void updateData() {
            if (liveAdapter != null) {
                SearchItem live = SearchResultUtils.findResult(searchResult, getEntityType());
                // The live tab reads the live list of the VIDEO_LIVE item.
                liveAdapter.setMovies(live != null ? live.live : null);
            }
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_live;
        }
    };

    private final SearchTab videoTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            videoAdapter = new MovieListAdapter(activity);
            updateData();
            return videoAdapter;
        }

        @Override
        public EntityType getEntityType() {
            return EntityType.VIDEO;
        }

        @Override
        public void updateData() {
            if (videoAdapter != null) {
                SearchItem video = SearchResultUtils.findResult(searchResult, getEntityType());
                // The video tab reads the videos list of the VIDEO item.
                videoAdapter.setMovies(video != null ? video.videos : null);
            }
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_videos;
        }
    };

    /**
     * The order of this list fixes each page's position and title.
     */
    private final List<SearchTab> tabs;

    SearchPagerAdapter(Activity activity, SearchTabListener listener, String currentUserId) {
        this.activity = activity;
        this.listener = listener;
        this.currentUserId = currentUserId;
        PMS pms = PMS.from(MainApplication.getAppContext());
        // With search.videos.enabled true the pages are live, video, users, groups. Otherwise
        // there are three pages, with no video tab. false is passed as the fallback.
        tabs = pms.getBooleanValue("search.videos.enabled", false) ? Arrays.asList(liveTab, videoTab, userTab, groupTab) : Arrays.asList(liveTab, userTab, groupTab);
    }

    @Override
    public void onRefresh() {
        for (SearchPageHolder holder : pages) {
            if (!holder.refreshLayout.isRefreshing()) {
                holder.refreshLayout.setRefreshing(true);
            }
        }
        listener.onRefresh();
    }

    /**
     * setSearchResult calls this after delivering new data.
     */
    public void stopRefreshing() {
        for (SearchPageHolder holder : pages) {
            holder.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * A type whose page was never instantiated has no entry, so the call does nothing.
     */
    public void hideLoadingFor(EntityType entityType) {
        LoadMoreAdapter adapter = adaptersByType.get(entityType);
        if (adapter != null) {
            adapter.setLoadingShown(false);
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.page_search_results, container, false);

        container.addView(view, 0);

        // The empty view's button goes through the same refresh path as a pull.
        SearchPageHolder holder = new SearchPageHolder(tabs.get(position), view);
        holder.emptyView.setButtonClickListener(view1 -> onRefresh());
        pages.add(holder);

        holder.refreshLayout.setOnRefreshListener(this);
        // Video pages get movie spacing; every other tab gets a colored divider.
        if (tabs.get(position).getEntityType() == EntityType.VIDEO) {
            holder.recycler.addItemDecoration(new MovieListDecoration(activity, 0));
        } else {
            holder.recycler.addItemDecoration(new ColorDividerDecoration(activity));
        }

        // createAdapter also fills the new adapter with the current result before it is wrapped.
        RecyclerView.Adapter adapter = holder.tab.createAdapter();
        LoadMoreAdapter loadMoreAdapter = new LoadMoreAdapter(adapter);
        EntityType type = holder.tab.getEntityType();
        holder.recycler.addOnScrollListener(new ScrollEndListener() {
            @Override
            public void onScrolledToEnd() {
                // The shown footer doubles as an in-flight guard: a second scroll to the end
                // before hideLoadingFor sends no new request. Nothing is requested either when the
                // result has no item of this type or its hasMore is false.
                if (!loadMoreAdapter.isLoadingShown() && canLoadMore(type)) {
                    loadMoreAdapter.setLoadingShown(true);
                    listener.loadMore(type);
                }

            }
        });
        // Keyed by type so hideLoadingFor can reach this page's wrapper.
        adaptersByType.put(holder.tab.getEntityType(), loadMoreAdapter);
        holder.recycler.setAdapter(loadMoreAdapter);

        holder.updateList();
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((SearchPageHolder) object).view);
        // Removing the holder keeps later broadcasts off the destroyed page.
        pages.remove(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(tabs.get(position).getTitleRes());
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page matches when its holder's root view is the given view.
        return view == ((SearchPageHolder) o).view;
    }

    /**
     * Returns false while no result is set or the result lacks an item of this type.
     */
    public boolean canLoadMore(EntityType type) {
        SearchItem resultPage = SearchResultUtils.findResult(searchResult, type);
        if (resultPage == null) {
            return false;
        }
        return resultPage.hasMore;
    }

    /**
     * Pages not yet instantiated pick up this result later, when their tab's createAdapter calls
     * updateData.
     */
    public void setSearchResult(SearchResult result) {
        this.searchResult = result;
        for (SearchPageHolder holder : pages) {
            holder.tab.updateData();
            holder.updateList();

        }
        stopRefreshing();
    }

    /**
     * Like setEmptyState, this only reaches pages that exist now.
     */
    public void setEmptyType(SmartEmptyViewAnimated.ViewType emptyType) {
        for (SearchPageHolder holder : pages) {
            holder.emptyView.setType(emptyType);
        }
    }

    public void setEmptyState(SmartEmptyViewAnimated.State emptyState) {
        for (SearchPageHolder holder : pages) {
            holder.emptyView.setState(emptyState);
        }
    }

    /**
     * The one callback object for refresh, subscription and group actions, and for loadMore with
     * the type whose list reached its end.
     */
    public interface SearchTabListener extends SwipeRefreshLayout.OnRefreshListener, UserListAdapter.SubscriptionListener, GroupSearchAdapter.GroupActionListener {
        void loadMore(EntityType type);
    }

    /**
     * One implementation per page; createAdapter must keep its adapter where updateData can reach
     * it.
     */
    interface SearchTab {
        RecyclerView.Adapter createAdapter();

        EntityType getEntityType();

        void updateData();

        int getTitleRes();
    }
}
