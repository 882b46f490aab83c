/*
 * Builds the search results pager: one page per search tab, each a swipe-to-refresh list whose
 * result adapter is wrapped in a LoadMoreAdapter. Each SearchTab creates its own adapter and
 * refills it from the shared searchResults, so setResults only stores the result and asks each
 * registered page's tab to update. Pages join pageHolders when instantiated and leave it when
 * destroyed, and the refresh, empty-view and loading methods act only on those pages. Refresh,
 * load-more, subscribe and open-profile actions all go out through the one SearchPageListener.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ok.android.utils.LoadMoreAdapter;
import ok.android.utils.ScrollEndListener;

import ru.ok.api.search.model.EntityType;
import ru.ok.api.search.model.SearchItem;
import ru.ok.api.search.model.SearchResult;
import ru.ok.live.R;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.widget.DividerDecoration;
import ru.ok.streamer.ui.widget.MovieItemDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

class SearchResultsPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holders are added on instantiate and removed on destroy, so setResults, refresh and
     * empty-view changes reach every page currently instantiated.
     */
    private final List<SearchViewHolder> pageHolders = new ArrayList<>();
    /**
     * One load-more wrapper per entity type, so hideLoadingMore can find a page by the type the
     * listener loaded; a recreated page overwrites its type's entry.
     */
    private final Map<EntityType, LoadMoreAdapter> pageAdapters = new HashMap<>();

    private final Activity activity;
    private final SearchPageListener listener;
    private final String currentUserId;

    /**
     * Latest result shared by all tabs; stays null until setResults, and the tabs and
     * hasMoreResults then treat it as no data.
     */
    private SearchResult searchResults;
    /**
     * Each of these stays null until its tab's page is first instantiated, and is replaced each
     * time that page is created again.
     */
    private SearchUsersAdapter usersAdapter;
    private SearchGroupsAdapter groupsAdapter;
    private SearchVideosAdapter videosAdapter;
    private SearchVideosAdapter liveAdapter;

    SearchResultsPagerAdapter(Activity activity, SearchPageListener listener, String currentUserId) {
        this.activity = activity;
        this.listener = listener;
        this.currentUserId = currentUserId;
    }

    private final SearchTab usersTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            usersAdapter = new SearchUsersAdapter(activity, listener, currentUserId);
            // Filling at creation lets a page created after results arrived show them at once
            // instead of waiting for the next setResults.
            updateAdapter();
            return usersAdapter;
        }

        @Override
        public void updateAdapter() {
            // updateAdapter does nothing until createAdapter has made the adapter.
            if (usersAdapter != null) {
                SearchItem page = SearchResultUtils.findResult(searchResults, getType());
                // Users come from the tab's own search item, but subscription states come from
                // userChannels on the whole result, so states are still passed when that item is
                // missing.
                usersAdapter.setData(page != null ? page.users : null, searchResults != null ? searchResults.userChannels : null);
            }
        }

        @Override
        public EntityType getType() {
            return EntityType.USER;
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_users;
        }
    };

    private final SearchTab groupsTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            groupsAdapter = new SearchGroupsAdapter(activity, listener);
            updateAdapter();
            return groupsAdapter;
        }

        @Override
        public void updateAdapter() {
            if (groupsAdapter != null) {
                SearchItem page = SearchResultUtils.findResult(searchResults, getType());
                groupsAdapter.setData(page != null ? page.groups : null, searchResults != null ? searchResults.groupChannels : null);
            }
        }

        @Override
        public EntityType getType() {
            return EntityType.GROUP;
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_groups;
        }
    };

    private final SearchTab liveTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            liveAdapter = new SearchVideosAdapter(activity);
            updateAdapter();
            return liveAdapter;
        }

        @Override
        public void updateAdapter() {
            if (liveAdapter != null) {
                SearchItem page = SearchResultUtils.findResult(searchResults, getType());
                liveAdapter.setMovies(page != null ? page.live : null);
            }
        }

        @Override
        public EntityType getType() {
            return EntityType.VIDEO_LIVE;
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_live;
        }
    };

    private final SearchTab videosTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            videosAdapter = new SearchVideosAdapter(activity);
            updateAdapter();
            return videosAdapter;
        }

        @Override
        public void updateAdapter() {
            if (videosAdapter != null) {
                SearchItem page = SearchResultUtils.findResult(searchResults, getType());
                videosAdapter.setMovies(page != null ? page.videos : null);
            }
        }

        @Override
        public EntityType getType() {
            return EntityType.VIDEO;
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_videos;
        }
    };

    /**
     * Must stay declared after the four tab fields: instance fields initialise in textual order,
     * so an earlier declaration would put nulls in the list. The flag decides whether the videos
     * tab exists; with it off, position 1 is the users tab, with it on, position 1 is videos.
     */
    private final List<SearchTab> tabs = PMS.from(MainApplication.getAppContext()).getBooleanValue("search.videos.enabled", false)
            ? Arrays.asList(liveTab, videosTab, usersTab, groupsTab)
            : Arrays.asList(liveTab, usersTab, groupsTab);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View content = LayoutInflater.from(activity).inflate(R.layout.page_search_results, container, false);
        container.addView(content, 0);

        // Registering before the adapter is made lets setResults and the other page-wide calls
        // reach this page at once; the page's retry action goes to onRefresh.
        SearchViewHolder holder = new SearchViewHolder(tabs.get(position), content, v -> onRetryClicked(v));
        pageHolders.add(holder);

        holder.refreshLayout.setOnRefreshListener(this);

        // Only the VIDEO tab gets movie spacing; the live tab, though it also lists videos, gets
        // dividers like the users and groups tabs.
        if (tabs.get(position).getType() == EntityType.VIDEO) {
            holder.recyclerView.addItemDecoration(new MovieItemDecoration(activity, 1));
        } else {
            holder.recyclerView.addItemDecoration(new DividerDecoration(activity));
        }

        RecyclerView.Adapter adapter = holder.tab.createAdapter();

        // Wrapping the tab's adapter lets a loading row be toggled beneath the results.
        LoadMoreAdapter loadMoreAdapter = new LoadMoreAdapter(adapter);
        EntityType entityType = holder.tab.getType();

        // Requests the next page once the list is scrolled to its end
        holder.recyclerView.addOnScrollListener(new ScrollEndListener() {
            @Override
            public void onScrolledToEnd() {
                // Keeps at most one load in flight per page. The loading row is shown before the
                // request, and hideLoadingMore hides it again, so repeated scroll-end events are
                // ignored meanwhile.
                if (!loadMoreAdapter.isLoadingShown() && hasMoreResults(entityType)) {
                    loadMoreAdapter.setLoadingShown(true);
                    listener.onLoadMore(entityType);
                }
            }
        });
        pageAdapters.put(holder.tab.getType(), loadMoreAdapter);
        holder.recyclerView.setAdapter(loadMoreAdapter);

        holder.updateVisibility();

        return holder;
    }

    /**
     * Retry behaves exactly like a swipe: every page shows the spinner and the listener is asked
     * to reload.
     */
    private void onRetryClicked(View unused) {
        onRefresh();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropping the holder keeps later setResults, refresh and empty-view calls off a destroyed
        // page; its pageAdapters entry stays until a page of the same type is created again.
        container.removeView(((SearchViewHolder) object).root);
        pageHolders.remove(object);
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
    public boolean isViewFromObject(View view, Object object) {
        return view == ((SearchViewHolder) object).root;
    }

    /**
     * False both when no result has arrived and when findResult finds no item for this type, so
     * scrolling to the end then starts no load.
     */
    public boolean hasMoreResults(EntityType type) {
        SearchItem page = SearchResultUtils.findResult(searchResults, type);
        if (page == null) {
            return false;
        }
        return page.hasMore;
    }

    /**
     * Refills each registered page from the new result and ends any spinner; pages created later
     * pick the result up in createAdapter.
     */
    public void setResults(SearchResult result) {
        this.searchResults = result;
        for (SearchViewHolder holder : pageHolders) {
            holder.tab.updateAdapter();
            holder.updateVisibility();
        }
        stopRefreshing();
    }

    public void stopRefreshing() {
        for (SearchViewHolder holder : pageHolders) {
            holder.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Marks each page refreshing before asking the listener, so a swipe or retry on one page shows
     * the spinner on all of them; the spinners stay until setResults or stopRefreshing.
     */
    @Override
    public void onRefresh() {
        for (SearchViewHolder holder : pageHolders) {
            if (!holder.refreshLayout.isRefreshing()) {
                holder.refreshLayout.setRefreshing(true);
            }
        }
        listener.onRefresh();
    }

    /**
     * Called once a load-more request is done, so onScrolledToEnd can send the next one; a type
     * whose page was never created is ignored.
     */
    public void hideLoadingMore(EntityType entityType) {
        LoadMoreAdapter adapter = pageAdapters.get(entityType);
        if (adapter != null) {
            adapter.setLoadingShown(false);
        }
    }

    /**
     * Applies to each page registered now, all at once.
     */
    public void setEmptyType(SmartEmptyViewAnimated.ViewType viewType) {
        for (SearchViewHolder holder : pageHolders) {
            holder.emptyView.setType(viewType);
        }
    }

    public void setEmptyState(SmartEmptyViewAnimated.State state) {
        for (SearchViewHolder holder : pageHolders) {
            holder.emptyView.setState(state);
        }
    }

    /**
     * One callback object serves refresh, load-more, and the subscribe actions of both the users
     * and groups adapters, since the pager hands it to each.
     */
    public interface SearchPageListener extends SwipeRefreshLayout.OnRefreshListener, SearchGroupsAdapter.GroupActionListener, SearchUsersAdapter.UserActionListener {

        void onLoadMore(EntityType entityType);
    }

    /**
     * Each tab owns making its adapter and refilling it from searchResults; instantiateItem calls
     * createAdapter once per page instance, and setResults calls updateAdapter.
     */
    interface SearchTab {

        RecyclerView.Adapter createAdapter();

        void updateAdapter();

        EntityType getType();

        int getTitleRes();
    }
}
