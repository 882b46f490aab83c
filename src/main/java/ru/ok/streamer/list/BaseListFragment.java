/*
 * Base fragment for a RecyclerView list fed by a single loader with id 0. Subclasses supply the
 * adapter and the loader, and this class wires them together. The loader starts in
 * onActivityCreated, restarts with ARG_REFRESH on pull-to-refresh, and can be forced to load again
 * through hideLoadingIndicator. Each result lands in onLoadFinished, which either shows the error
 * or pushes the items into the adapter, then updates the empty view. The isLoading flag is shared
 * by all these paths and keeps a second load from starting while one runs.
 */
package ru.ok.streamer.list;

import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ok.android.BaseRecyclerFragment;
import ok.android.api.loader.LoadError;
import ok.android.api.a.movies.ListResult;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public abstract class BaseListFragment<T, D extends RecyclerView.Adapter & ItemsReceiver<T>>
        extends BaseRecyclerFragment
        implements LoaderManager.LoaderCallbacks<ListResult<T>> {
    /**
     * Recreated in each onViewCreated; this same instance is the one the observer is registered on
     * and later unregistered from in onDestroyView.
     */
    protected D adapter;
    /**
     * True from the moment a load starts (init, refresh or forced) until onLoadFinished or
     * onLoaderReset clears it.
     */
    protected boolean isLoading = false;

    /**
     * Only onChanged is overridden, so range notifications from the adapter don't update the empty
     * view; onLoadFinished calls updateEmptyState itself for that reason.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return SmartEmptyViewAnimated.emptyType;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = createAdapter();
        // Registered before wrapping, so the observer watches the inner adapter rather than
        // whatever wrapAdapter returns.
        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView.setAdapter(wrapAdapter(adapter));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter.unregisterAdapterDataObserver(adapterObserver);
    }

    protected void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            DebugLog.debug("List is empty");
            showEmptyView();
        } else {
            DebugLog.debug("List is not empty");
            hideEmptyView();
        }
    }

    @Override
    public final Loader<ListResult<T>> onCreateLoader(int id, Bundle args) {
        return createLoader(args);
    }

    @Override
    public void onLoadFinished(Loader<ListResult<T>> loader, ListResult<T> data) {
        // On error the adapter is not touched, so earlier items stay on screen; only a successful
        // result replaces them.
        if (data.hasError()) {
            LoadError error = data.getError();
            DebugLog.debugFormat("Failed to load data: %s", error.getType());
            showError(error);
        } else {
            DebugLog.debug("Data successfully loaded");
            hideError();

            setItems(data.getValue());
        }

        // Runs for both outcomes, e.g. a failed first load with 0 items still reaches
        // showEmptyView.
        updateEmptyState();

        hideProgress();
        setRefreshing(false);
        isLoading = false;
    }

    @Override
    public final void onLoaderReset(Loader<ListResult<T>> loader) {
        isLoading = false;
    }

    protected final void setItems(List<T> items) {
        adapter.submitItems(items);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // A refresh while a load is running is dropped, after super.onRefresh has already run.
        if (isLoading) return;

        showProgress();

        Bundle args = new Bundle();
        args.putBoolean("ARG_REFRESH", true);
        // restartLoader discards the current loader and builds a new one through createLoader with
        // these args, so the subclass can tell a refresh from the first load, which gets null
        // args.
        getLoaderManager().restartLoader(0, args, this);

        isLoading = true;
    }

    /**
     * Forces loader 0 to load again, which paging subclasses use for the next page; it does
     * nothing when no loader exists yet or a load is already running.
     */
    protected final void hideLoadingIndicator() {
        Loader loader = getLoaderManager().getLoader(0);
        if (loader != null && !isLoading) {
            DebugLog.debug("hide loading indicator onLoadNext 1");
            loader.forceLoad();

            isLoading = true;
        }
    }

    @Override
    protected int getSpanCount() {
        return 1;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Null args mark the first load; starting here, after onViewCreated, means a result
        // arriving later finds the adapter already set.
        getLoaderManager().initLoader(0, null, this);
        isLoading = true;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    protected abstract Loader<ListResult<T>> createLoader(Bundle args);

    /**
     * Hook for wrapping the adapter before it is set on the RecyclerView; the default returns it
     * unchanged.
     */
    protected RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        return adapter;
    }

    protected abstract D createAdapter();
}
