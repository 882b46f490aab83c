/*
 * Adds paged loading to the movie list through a single loader with id 0, which delivers
 * ListResult pages. onActivityCreated starts the loader when the user is logged in, onRefresh
 * restarts it, and loadNextPage forceLoads the existing loader when scrolling or the first page
 * asks for more. The loading flag guards against overlapping requests: it is set before each start
 * and cleared when a result arrives or the loader resets. Each result goes through onPageLoaded,
 * which fills the adapter, switches between the error and list views and drives the
 * LoadMoreAdapter footer. The ThumbnailUpdater runs between onResume and onPause.
 */
package ru.ok.streamer.ui.movies;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.Collections;

import ok.android.api.loader.CachedLoader;
import ok.android.api.loader.LoadError;
import ok.android.api.a.movies.ListResult;
import ok.android.utils.EndlessScrollListener;
import ok.android.utils.LoadMoreAdapter;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.api.video.model.Video;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;
import ru.ok.streamer.ui.movies.list.ThumbnailUpdater;

public abstract class PagedMoviesFragment<T extends MovieListAdapter> extends BaseMoviesFragment2<T> {
    /**
     * Scroll-triggered requests go through loadNextPage, which ignores them while a load runs or
     * before a loader exists.
     */
    private EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page) {
            super.onLoadMore(page);
            loadNextPage();
        }
    };
    private LoadMoreAdapter loadMoreAdapter;
    private ThumbnailUpdater autoScroller;
    /**
     * True from starting or forcing the loader until onLoadFinished or onLoaderReset.
     */
    private boolean loading = false;

    private final androidx.loader.app.LoaderManager.LoaderCallbacks<ListResult<Video>> loaderCallbacks = new androidx.loader.app.LoaderManager.LoaderCallbacks<ListResult<Video>>() {
        @Override
        public Loader<ListResult<Video>> onCreateLoader(int id, Bundle args) {
            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<ListResult<Video>> loader, ListResult<Video> data) {
            // Cleared before onPageLoaded, so the automatic next-page request made for a first
            // page is not blocked.
            loading = false;
            scrollListener.setLoaded();

            if (loadMoreAdapter != null) {
                loadMoreAdapter.hideLoading();
            }
            hideProgress();
            // createLoader() has to return a CachedLoader, or this cast throws; isCacheValid()
            // tells onPageLoaded whether the page came from cache.
            onPageLoaded(data, ((CachedLoader)loader).isCacheValid());
        }
        @Override
        public void onLoaderReset(Loader<ListResult<Video>> loader) {
            DebugLog.debug("");
            loading = false;
            scrollListener.reset();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so that adapter and recyclerView already exist.
        autoScroller = new ThumbnailUpdater((MovieListAdapter) adapter, recyclerView);
    }

    protected abstract Loader<ListResult<Video>> createLoader();

    protected boolean isLoadMoreEnabled() {
        return true;
    }

    public void onPageLoaded(ListResult<Video> listResult, boolean fromCache) {
        // Read before the page is added, so it is true only when the list was empty before this
        // result.
        boolean needLoadNextPage = ((MovieListAdapter) adapter).getItemCount() == 0;
        if (listResult.hasError()) {
            // An error switches off scroll-triggered paging.
            scrollListener.setEnabled(false);

            LoadError error = listResult.getError();
            showError(error);
            DebugLog.debugFormat("Failed to load data: %s", error.getType());
            addItems(Collections.emptyList());
            // Friend privacy restriction errors skip the toast, but the error view from showError
            // still appears.
            if (error.getDetails() != ServerErrorType.FRIEND_PRIVACY_RESTRICTION) {
                ErrorUtils.showErrorToast(getActivity(), error.getType(), error.getDetails());
            }
        } else {
            // Scroll paging stays on only for a cached page; a page that did not come from cache
            // leaves it disabled.
            scrollListener.setEnabled(fromCache);

            DebugLog.debug("Data successfully loaded");
            hideError();
            addItems(listResult.getValue());
            showList();
        }
        setRefreshing(false);
        // Example: the list is empty, and the first page arrives with 20 videos and no error; the
        // count goes from 0 to 20, so the next page loads at once. An empty or failed first page
        // triggers nothing further.
        if (needLoadNextPage && !listResult.hasError() && ((MovieListAdapter) adapter).getItemCount() > 0) {
            loadNextPage();
        }
        // A cached page leaves the footer spinner showing while further data is expected.
        if (fromCache && loadMoreAdapter != null) {
            loadMoreAdapter.showLoading();
        }
    }

    /** Whether the last page failed, so a reconnect should load again. */
    protected boolean needsReload() {
        return getError() != null;
    }

    protected void addItems(Collection<Video> items) {
        ((MovieListAdapter) adapter).setMovies(items);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        showProgress();
        // The progress view shows even when a load is already running; only the restart is
        // skipped.
        if (!loading) {
            scrollListener.reset();
            loading = true;
            // restartLoader discards the current loader for id 0 and builds a new one through
            // createLoader().
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    protected final void loadNextPage() {
        // Null before initLoader or restartLoader has run, in which case nothing is loaded.
        Loader<ListResult<Video>> loader = getLoaderManager().getLoader(0);
        if (loader != null && !loading) {
            loading = true;
            loader.forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A logged-out user gets no loader here, so loadNextPage does nothing until onRefresh
        // creates one.
        if (AccountUtils.isLoggedIn(getContext())) {
            loading = true;
            getLoaderManager().initLoader(0, null, loaderCallbacks);
        }
    }

    @Override
    protected RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter baseAdapter) {
        // Called from BaseMoviesFragment2.onViewCreated; the scroll listener is attached only
        // here, so paging exists only together with the footer wrapper.
        loadMoreAdapter = new LoadMoreAdapter(baseAdapter);
        recyclerView.addOnScrollListener(scrollListener);
        return loadMoreAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thumbnail updater start here is paired with the stop in onPause().
        autoScroller.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updater started in onResume().
        autoScroller.stop();
    }
}
