/*
 * Displays the subscriptions of the user whose id is passed in the arguments, as a refreshable,
 * endlessly scrolling list. onAttach builds the view model through a factory that wires the remote
 * source into ChannelToggler and CursorSubscriptionsPageLoader, then starts a load. onViewCreated
 * sets up the adapter (wrapped in a LoadMoreAdapter for the footer spinner), the scroll listener
 * and the LiveData observers. Page, refresh, progress, item-update and error events then drive the
 * adapter and the empty view. Pull-to-refresh, scrolling to the end and subscribe clicks all call
 * back into the view model.
 */
package ru.ok.streamer.ui.profile.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Pair;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ok.android.BaseListFragment;
import ok.android.api.loader.LoadError;
import ok.android.utils.EndlessScrollListener;
import ok.android.utils.Event;
import ok.android.utils.LoadMoreAdapter;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.list.DefaultSchedulerProvider;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.remote.RemoteSubscriptionsSource;
import ru.ok.streamer.ui.profile.repository.ChannelToggle;
import ru.ok.streamer.ui.profile.repository.ChannelToggler;
import ru.ok.streamer.ui.profile.repository.CursorSubscriptionsPageLoader;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.DividerDecoration;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class SubscriptionsFragment extends BaseListFragment {

    private SubscriptionsViewModel viewModel;
    private ViewModelProvider viewModelProvider;
    private SubscriptionsAdapter adapter;
    private LoadMoreAdapter progressHelper;

    /**
     * Reaching the end of the list asks the view model for the next page. The view model ignores
     * the request while another load is running.
     */
    private final EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int currentPage) {
            super.onLoadMore(currentPage);

            viewModel.loadMore();
        }
    };
    /**
     * Keeps the empty view in sync with any adapter change, including replaceItem after a toggle.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };

    public SubscriptionsFragment() {
    }

    /**
     * getUserId reads the same "extra_user_id" key, so the two must stay in step.
     */
    public static SubscriptionsFragment newInstance(String userId) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();

        Bundle args = new Bundle();
        args.putString("extra_user_id", userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A single RemoteSubscriptionsSource serves both the toggler and the page loader. The
        // factory runs only when no view model is stored yet for this fragment.
        viewModelProvider = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                RemoteSubscriptionsSource source = new RemoteSubscriptionsSource();
                ChannelToggle toggler = new ChannelToggler(source);
                CursorSubscriptionsPageLoader loader = new CursorSubscriptionsPageLoader(source, getUserId());
                SubscriptionsViewModelImpl viewModel = new SubscriptionsViewModelImpl(toggler, loader, new DefaultSchedulerProvider());
                //noinspection unchecked
                return (T) viewModel;
            }
        });

        viewModel = viewModelProvider.get(SubscriptionsViewModelImpl.class);
        // This runs on every attach. If the retained view model is already loading, reload does
        // nothing because of its busy check.
        viewModel.reload();
    }

    public String getUserId() {
        return getArguments().getString("extra_user_id");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = createAdapter();

        // Registered here and removed in onDestroyView(). Without the removal the observer would keep this
        // fragment reachable from the adapter.
        adapter.registerAdapterDataObserver(adapterObserver);

        // progressHelper is created inside createAdapter, so createAdapter must run before this
        // line.
        recyclerView.setAdapter(progressHelper);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));

        if (getActivity() instanceof MainActivity) {
            // Adds 112dp of bottom padding, with clipping turned off, when hosted in MainActivity,
            // so the last rows can scroll clear of content overlaying the bottom.
            recyclerView.setPadding(0, 0, 0, UiUtils.dpToPx(getActivity(), 104 + 8));
            recyclerView.setClipToPadding(false);
        }

        observeViewModel();
    }

    private void observeViewModel() {
        observe(viewModel.getUpdatedChannels(), this::onItemUpdated);
        observe(viewModel.getRefreshing(), this::onLoadingChanged);
        observe(viewModel.getLoadingMore(), this::onProgressChanged);
        observe(viewModel.getItems(), this::onPageLoaded);
        observe(viewModel.getErrors(), this::onError);
    }

    private void onItemUpdated(Pair<FeedItem, FeedItem> update) {
        adapter.replaceItem(update.first, update.second);
    }

    /**
     * The end of a refresh also hides the base fragment's progress, which covers the first load
     * started from onAttach.
     */
    private void onLoadingChanged(Boolean loading) {
        if (loading) {
            showRefreshing();
        } else {
            hideRefreshing();
            setProgressVisible(false);
        }
    }

    private void onProgressChanged(Boolean loading) {
        if (loading) {
            progressHelper.showLoadingDeferred();
        } else {
            progressHelper.hideLoading();
        }
    }

    /**
     * page.first is the whole accumulated list, not just the new page, so it replaces the adapter
     * contents.
     */
    private void onPageLoaded(Pair<List<FeedItem>, Boolean> page) {
        // page.first is the whole accumulated list, so it replaces the adapter's contents.
        showList();

        adapter.submitItems(page.first);
        updateEmptyState();

        // setLoaded lets the scroll listener fire again. setEnabled(page.second) turns it off once
        // the loader reports no further page.
        scrollListener.setLoaded();
        scrollListener.setEnabled(page.second);
    }

    private void onError(Event<LoadError> loadErrorEvent) {
        // An Event hands out its content only once. Re-observing after the view is recreated
        // therefore does not show the same error again.
        LoadError error = loadErrorEvent.getContentIfNotHandled();
        if (error == null) {
            return;
        }

        showError(error);
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    private SubscriptionsAdapter createAdapter() {
        SubscriptionsAdapter adapter = new SubscriptionsAdapter(getActivity(), new SubscriptionsAdapter.SubscriptionItemListener() {
            @Override
            public void onUserOpened(StreamerGroup user) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.subscriptions);
                    UserProfileActivity.start(activity, user.getUser().uid, user.getUser());
                }
            }

            @Override
            public void onGroupOpened(GroupItem group) {
                GroupProfileActivity.open(getActivity(), group.getGroup().uid);
            }

            @Override
            public void onUserSubscribeClicked(StreamerGroup user) {
                viewModel.toggleUser(user);
            }

            @Override
            public void onGroupSubscribeClicked(GroupItem group) {
                viewModel.toggleGroup(group);
            }
        });

        // The RecyclerView gets this wrapper, which adds the load-more footer around the
        // subscriptions adapter.
        progressHelper = new LoadMoreAdapter(adapter);
        return adapter;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // The scroll listener is reset alongside the refresh, so paging starts over from the first
        // page.
        viewModel.refresh();
        scrollListener.reset();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter.unregisterAdapterDataObserver(adapterObserver);
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.subscriptionUsersEmpty;
    }

    @Override
    protected int getSpanCount() {
        // A single column, matching the one row type in the adapter.
        return 1;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }
}
