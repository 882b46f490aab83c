package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import ui.common.LoadMoreAdapter;
import ui.common.LoadMoreScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.sdk.model.search.SearchEntityType;
import core.sdk.model.search.SearchResult;
import core.sdk.model.search.SearchResultPage;

import ru.ok.live.R;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.widget.ColorDividerDecoration;
import ru.ok.streamer.ui.widget.MovieListDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * Pager of search result tabs. Each page is a SearchViewHolder with a pull-to-refresh list, and
 * all pages show the one shared search result.
 */
class SearchPagerAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {

    private final Activity activity;
    private final SearchTabListener listener;
    private final String query;

    private MovieListAdapter liveAdapter;
    private MovieListAdapter videoAdapter;
    private UserListAdapter userAdapter;
    private GroupSearchAdapter groupAdapter;

    /**
     * Shared by all tabs. Null until setSearchResult runs; then every tab gets null lists and
     * canLoadMore returns false.
     */
    private SearchResult searchResult;
    /**
     * Every page built by instantiateItem. Refresh state, empty state and new results are pushed
     * to all of them.
     */
    private final List<SearchViewHolder> pages = new ArrayList<>();
    /**
     * One load-more wrapper per entity type. A page built again for the same type replaces the
     * earlier entry.
     */
    private final Map<SearchEntityType, LoadMoreAdapter> adaptersByType = new HashMap<>();

    /**
     * Each tab keeps its adapter in an outer field so updateData can reach it. updateData does
     * nothing until createAdapter has run.
     */
    private final SearchTab userTab = new SearchTab() {
        @Override
        public RecyclerView.Adapter createAdapter() {
            userAdapter = new UserListAdapter(activity, listener, query);
            // Fills the new page with a result that arrived before the page existed.
            updateData();
            return userAdapter;
        }

        @Override
        public SearchEntityType getEntityType() {
            return SearchEntityType.USER;
        }

        @Override
        public void updateData() {
            if (userAdapter != null) {
                SearchResultPage user = SearchPresenter.findCategoryResult(searchResult, getEntityType());
                // A missing result or category passes null lists to the adapter rather than
                // failing.
                userAdapter.setData(user != null ? user.users : null, searchResult != null ? searchResult.userInfos : null);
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
        public SearchEntityType getEntityType() {
            return SearchEntityType.GROUP;
        }

        @Override
        public void updateData() {
            if (groupAdapter != null) {
                SearchResultPage sgroup = SearchPresenter.findCategoryResult(searchResult, getEntityType());
                groupAdapter.setGroups(sgroup != null ? sgroup.groups : null, searchResult != null ? searchResult.groupInfos : null);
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
        public SearchEntityType getEntityType() {
            return SearchEntityType.VIDEO_LIVE;
        }

        @Override
        public void updateData() {
            if (liveAdapter != null) {
                SearchResultPage live = SearchPresenter.findCategoryResult(searchResult, getEntityType());
                liveAdapter.setItems(live != null ? live.lives : null);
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
        public SearchEntityType getEntityType() {
            return SearchEntityType.VIDEO;
        }

        @Override
        public void updateData() {
            if (videoAdapter != null) {
                SearchResultPage video = SearchPresenter.findCategoryResult(searchResult, getEntityType());
                videoAdapter.setItems(video != null ? video.videos : null);
            }
        }

        @Override
        public int getTitleRes() {
            return R.string.title_search_videos;
        }
    };

    /**
     * Page order. Pager positions index straight into this list.
     */
    private final List<SearchTab> tabs;

    SearchPagerAdapter(Activity activity, SearchTabListener listener, String query) {
        this.activity = activity;
        this.listener = listener;
        this.query = query;
        PMS pms = PMS.from(MainApplication.getAppContext());
        // The video tab is present only when "search.videos.enabled" is true (default false). That
        // gives 4 pages instead of 3 and shifts positions: users is position 2 with videos, 1
        // without.
        tabs = pms.getBooleanValue("search.videos.enabled", false) ? Arrays.asList(liveTab, videoTab, userTab, groupTab) : Arrays.asList(liveTab, userTab, groupTab);
    }

    @Override
    public void onRefresh() {
        // One refresh reloads every tab, so every created page shows the spinner, not only the one
        // pulled.
        for (SearchViewHolder holder : pages) {
            if (!holder.refreshLayout.b()) {
                holder.refreshLayout.setRefreshing(true);
            }
        }
        // The listener is told once per refresh, however many pages exist.
        listener.onRefresh();
    }

    public void stopRefreshing() {
        for (SearchViewHolder holder : pages) {
            holder.refreshLayout.setRefreshing(false);
        }
    }

    public void setLoadingFor(SearchEntityType entityType) {
        LoadMoreAdapter adapter = adaptersByType.get(entityType);
        if (adapter != null) {
            adapter.setLoading(false);
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.page_search_results, container, false);

        container.addView(view, 0);

        // The holder's click callback goes through the same refresh path as a pull.
        SearchViewHolder holder = new SearchViewHolder(tabs.get(position), view, view1 -> onRefresh());
        pages.add(holder);

        holder.refreshLayout.setOnRefreshListener(this);
        // Video results get movie-item spacing. Every other tab gets divider lines.
        if (tabs.get(position).getEntityType() == SearchEntityType.VIDEO) {
            holder.recyclerView.addItemDecoration(new MovieListDecoration(activity, 0));
        } else {
            holder.recyclerView.addItemDecoration(new ColorDividerDecoration(activity));
        }

        // The tab's field keeps the inner adapter that updateData writes to, while the
        // RecyclerView gets the load-more wrapper around it.
        RecyclerView.Adapter adapter = holder.owner.createAdapter();
        LoadMoreAdapter loadMoreAdapter = new LoadMoreAdapter(adapter);
        SearchEntityType type = holder.owner.getEntityType();
        holder.recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                // Blocks a second request while one is pending, and any request once the result
                // reports no more items.
                if (!loadMoreAdapter.isLoading() && canLoadMore(type)) {
                    loadMoreAdapter.setLoading(true);
                    listener.loadMore(type);
                }

            }
        });
        // Keyed by type so setLoadingFor can reach this page's wrapper.
        adaptersByType.put(holder.owner.getEntityType(), loadMoreAdapter);
        holder.recyclerView.setAdapter(loadMoreAdapter);

        holder.updateVisibility();
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((SearchViewHolder) object).rootView);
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
        return view == ((SearchViewHolder) o).rootView;
    }

    /**
     * False when there is no result yet or it has no page for this type.
     */
    public boolean canLoadMore(SearchEntityType type) {
        SearchResultPage resultPage = SearchPresenter.findCategoryResult(searchResult, type);
        if (resultPage == null) {
            return false;
        }
        return resultPage.hasMore;
    }

    /**
     * Pushes the result to every created page, then stops all spinners. Pages created later read
     * it in createAdapter.
     */
    public void setSearchResult(SearchResult result) {
        this.searchResult = result;
        for (SearchViewHolder holder : pages) {
            holder.owner.updateData();
            holder.updateVisibility();

        }
        stopRefreshing();
    }

    public void setEmptyType(SmartEmptyViewAnimated.ViewType emptyType) {
        for (SearchViewHolder holder : pages) {
            holder.emptyView.setType(emptyType);
        }
    }

    public void setEmptyState(SmartEmptyViewAnimated.LoadState emptyState) {
        for (SearchViewHolder holder : pages) {
            holder.emptyView.setState(emptyState);
        }
    }

    /**
     * One listener serves refresh, load-more, user subscription and group actions for all tabs.
     */
    public interface SearchTabListener extends SwipeRefreshLayout.OnRefreshListener, UserListAdapter.SubscriptionListener, GroupSearchAdapter.GroupActionListener {
        void loadMore(SearchEntityType type);
    }

    interface SearchTab {
        RecyclerView.Adapter createAdapter();

        SearchEntityType getEntityType();

        void updateData();

        int getTitleRes();
    }
}
