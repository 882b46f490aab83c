/*
 * Tabbed screen of channel categories. When the user is logged in, a loader fetches the categories
 * named by a remote-config list. On success a pager adapter is built with a top tab first and one
 * tab per category, and on failure the error is kept. The loading flag prevents overlapping loads,
 * and a connectivity listener registered while resumed retries a failed load once the network
 * returns. updateEmptyState chooses between showing the tabs and an animated empty view, whose
 * preset depends on the saved error.
 */
package ru.ok.streamer.ui.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ok.android.api.loader.LoadError;
import ok.android.api.loader.LoadResult;
import ok.android.api.channels.CategoryTagsLoader;

import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.api.video.model.channel.ChannelCategory;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.NetworkReceiver;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.channels.adapter.ChannelPagerAdapter;
import ru.ok.streamer.ui.movies.TopMoviesFragment;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public final class ChannelCategoriesFragment extends Fragment implements NetworkReceiver.ConnectivityListener {

    public static ChannelCategoriesFragment newInstance() {
        return new ChannelCategoriesFragment();
    }

    protected SmartEmptyViewAnimated emptyView;
    private TabLayout tabs;
    private ViewPager pager;
    private ChannelPagerAdapter adapter;
    /**
     * Medium system animation time in milliseconds, used for the empty view fade-in.
     */
    private int animDuration;
    /**
     * True from the start of a load until a result or reset arrives; loadCategories does nothing
     * while it is set.
     */
    private boolean loading = false;
    private NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * Error from the latest load, or null after a success; it drives both the empty-view choice
     * and the reconnect retry.
     */
    private LoadError loadError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel_categories_fragment, container, false);
        tabs = (TabLayout) view.findViewById(R.id.channel_categories__fragment_tabs);
        pager = (ViewPager) view.findViewById(R.id.channel_categories__fragment_pager);
        emptyView = (SmartEmptyViewAnimated) view.findViewById(R.id.channel_categories__empty_view);
        emptyView.setButtonClickListener(v -> onRetryClicked(v));
        emptyView.applyActionBarPadding();
        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        UiUtils.setMargins(pager, 0, (int) getResources().getDimension(R.dimen.top_movies_top_margin), 0, 0);

        return view;
    }

    private void onRetryClicked(View v) {
        loadCategories();
    }

    protected final void showLoadedState() {
        emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
    }

    protected void showLoadingState() {
        if (emptyView != null) {
            emptyView.setState(SmartEmptyViewAnimated.State.LOADING);
        }
    }

    /**
     * Hides the tabs, settles the state and fades the empty view in from alpha 0 over
     * animDuration. The preset comes from the error: the privacy-restriction preset when the error
     * details match it, the default preset for other typed errors, and createEmptyViewType's
     * preset when there is no error or its type is null.
     */
    protected void showEmptyState() {
        tabs.setVisibility(View.GONE);
        showLoadedState();

        if (loadError != null && loadError.getType() != null) {
            if (loadError.getDetails() == ok.android.utils.error.ServerErrorType.FRIEND_PRIVACY_RESTRICTION) {
                emptyViewType = EmptyViewPresets.friendPrivacyRestricted;
            } else {
                emptyViewType = SmartEmptyViewAnimated.defaultType;
            }
        } else {
            emptyViewType = createEmptyViewType();
        }

        emptyView.setType(emptyViewType);

        emptyView.setAlpha(0f);
        emptyView.setVisibility(View.VISIBLE);
        // The listener is reset to null so that a listener left on this view's animator from an
        // earlier animation does not fire.
        emptyView.animate().alpha(1f).setDuration(animDuration).setListener(null);
    }

    protected void showContent() {
        tabs.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so loadError, loading and the other fields
        // survive activity recreation.
        setRetainInstance(true);
    }

    private final LoaderManager.LoaderCallbacks<LoadResult<List<ChannelCategory>>> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoadResult<List<ChannelCategory>>>() {
        @Override
        public Loader<LoadResult<List<ChannelCategory>>> onCreateLoader(int id, Bundle args) {
            // Comma-separated category tags from remote config, three tags by default; the split
            // is on commas with no trimming, so any spaces stay part of a tag.
            final String categories = PMS.from(getContext()).getStringValue("video.showcase.categories", "new,bloggers,tvshow");
            return new CategoryTagsLoader(getActivity(), Arrays.asList(categories.split(",")), 1);
        }

        @Override
        public void onLoadFinished(Loader<LoadResult<List<ChannelCategory>>> loader, LoadResult<List<ChannelCategory>> result) {
            // Whether the load failed or succeeded, the loading flag is cleared first so that a
            // retry can start.
            loading = false;

            showLoadedState();
            updateEmptyState();

            // Success clears the stored error, so the reconnect listener stops retrying, and the
            // final updateEmptyState call reflects the adapter built by onCategoriesLoaded.
            if (result.getError() != null) {
                loadError = result.getError();
                DebugLog.debugFormat("Failed to load data: %s", loadError.getType());
                setLoadError(result.error);
            } else {
                DebugLog.debug("Data successfully loaded");
                loadError = null;
                clearLoadError();
                onCategoriesLoaded(result.value);
            }
            updateEmptyState();
        }

        @Override
        public void onLoaderReset(Loader<LoadResult<List<ChannelCategory>>> loader) {
            DebugLog.debug("");
            loading = false;
        }
    };
    protected SmartEmptyViewAnimated.ViewType emptyViewType;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logged-out users get no initial load, so no result arrives and no empty state is chosen
        // until loadCategories runs. initLoader reuses an existing loader with id 101 and its
        // result, while loadCategories uses restartLoader to force a fresh fetch.
        if (AccountUtils.isLoggedIn(getContext())) {
            loading = true;
            getLoaderManager().initLoader(101, null, loaderCallbacks);
        }
    }

    public void loadCategories() {
        if (!loading) {
            showLoadingState();
            loading = true;
            getLoaderManager().restartLoader(101, null, loaderCallbacks);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter lets onCategoriesLoaded rebuild the tabs for the new view after the
        // fragment's view is recreated.
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume(), so the tracker is never left registered.
        networkReceiver.unregister(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        networkReceiver.register(getActivity(), this);
    }

    private void onCategoriesLoaded(List<ChannelCategory> categories) {
        // Tabs are built once per view; later successful loads leave the existing adapter untouched. The
        // top tab goes in at index 0, so N categories make N + 1 tabs and category i sits at tab i
        // + 1.
        if (categories != null && adapter == null) {
            final List<ChannelPagerAdapter.PageItem> pageItems = new ArrayList<>();
            for (ChannelCategory cat : categories) {
                pageItems.add(new ChannelPagerAdapter.PageItem(
                        ChannelCategoryFragment.newInstance(cat.tag, cat.title),
                        cat.title,
                        cat.tag,
                        ClickStats.ClickParam.categories));
            }
            String topTitle = getString(R.string.top);
            pageItems.add(0, new ChannelPagerAdapter.PageItem(
                    TopMoviesFragment.newInstance(),
                    topTitle,
                    topTitle,
                    ClickStats.ClickParam.categories
            ));
            adapter = new ChannelPagerAdapter(getChildFragmentManager(), pageItems);
            pager.setAdapter(adapter);
            tabs.setupWithViewPager(pager);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getContext(), "onChannelCategoriesLoaded", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Retries only after a failed load; a connection event after a success or before any load
        // does nothing, and loadCategories itself ignores it while a load is running.
        if (connected && loadError != null) {
            loadCategories();
        }
    }

    /**
     * Preset used when the list is empty without an error; subclasses can override it.
     */
    protected SmartEmptyViewAnimated.ViewType createEmptyViewType() {
        return EmptyViewPresets.videosEmpty;
    }


    protected void setLoadError(LoadError loadError) {
        this.loadError = loadError;
    }

    protected void clearLoadError() {
        this.loadError = null;
    }


    /**
     * Content needs an adapter whose getCount() is non-zero; anything else falls back to the empty view.
     */
    private void updateEmptyState() {
        if (adapter != null && adapter.getCount() != 0) {
            DebugLog.debug("List is not empty");
            showContent();
        } else {
            DebugLog.debug("List is empty");
            showEmptyState();
        }
    }

}
