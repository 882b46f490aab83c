/*
 * Adds scroll-driven paging to the base list. The adapter is wrapped in a LoadMoreAdapter footer,
 * and reaching the end of the list forces the same loader to load again. Each result re-arms the
 * endless scroll listener and hides the footer. For a CachedLoader, it also keeps paging switched
 * on only while the cache is valid. A refresh resets the listener so paging starts over.
 */
package ru.ok.streamer.list;

import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.loader.CachedLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.utils.EndlessScrollListener;
import ok.android.utils.LoadMoreAdapter;
import ru.ok.json2.DebugLog;

public abstract class ScrollPagingFragment<T, D extends RecyclerView.Adapter & ItemsReceiver<T>>
        extends BaseListFragment<T, D> {

    /**
     * Forwards each end-of-list event to onLoadMoreRequested after the listener's own bookkeeping.
     */
    protected final EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page) {
            super.onLoadMore(page);
            ScrollPagingFragment.this.onLoadMoreRequested();
        }
    };

    private LoadMoreAdapter pagingHelper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // wrapAdapter has already run inside super.onViewCreated, so pagingHelper is set before
        // any scroll event can arrive.
        if (isPagingEnabled()) recyclerView.addOnScrollListener(scrollListener);
    }

    /** False for a list that loads once: scrolling to its end asks for no further page. */
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        pagingHelper = new LoadMoreAdapter(adapter);
        return pagingHelper;
    }

    /**
     * Ignored while a load runs; otherwise shows the footer and forces loader 0 through
     * hideLoadingIndicator.
     */
    protected void onLoadMoreRequested() {
        if (isLoading) return;

        if (pagingHelper != null) {
            pagingHelper.showLoadingDeferred();
        }

        DebugLog.debug("hide loading indicator onLoadNext");
        hideLoadingIndicator();
    }

    @Override
    public void onLoadFinished(Loader<ListResult<T>> loader, ListResult<T> data) {
        super.onLoadFinished(loader, data);

        DebugLog.debug("hide loading indicator onLoadFinished");
        scrollListener.setLoaded();
        if (pagingHelper != null) {
            if (loader instanceof CachedLoader) {
                boolean isValid = ((CachedLoader) loader).isCacheValid();
                scrollListener.setEnabled(isValid);
            }
            pagingHelper.hideLoading();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        scrollListener.reset();
    }
}
