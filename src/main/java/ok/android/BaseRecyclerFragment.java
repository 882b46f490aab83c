package ok.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ok.android.api.loader.LoadError;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

/**
 * A list screen: a RecyclerView under a pull-to-refresh layout, with an empty view that shows the
 * loading state, the screen's empty type, or the last load error (whose button refreshes).
 * Subclasses fill {@link #recyclerView} and call the show/hide hooks as their data arrives.
 */
public abstract class BaseRecyclerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected SmartEmptyViewAnimated emptyView;
    protected View progressView;

    /** The last load error, shown by the empty view until a load succeeds. */
    private LoadError error;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        recyclerView = view.findViewById(R.id.list);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        emptyView = view.findViewById(R.id.empty_view);
        progressView = view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(createLayoutManager());
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setEnabled(isRefreshEnabled());
        }
        if (emptyView != null) {
            emptyView.setButtonClickListener(v -> onEmptyViewButtonClick());
            emptyView.setType(getEmptyViewType());
            emptyView.setState(SmartEmptyViewAnimated.State.LOADING);
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_base_recycler;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        int spanCount = getSpanCount();
        return spanCount > 1 ? new GridLayoutManager(getContext(), spanCount) : new LinearLayoutManager(getContext());
    }

    protected int getSpanCount() {
        return 1;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    /** What the empty view shows when the list loaded with no items. */
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return SmartEmptyViewAnimated.defaultType;
    }

    /** The empty view's button: by default it loads again. */
    protected void onEmptyViewButtonClick() {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setState(SmartEmptyViewAnimated.State.LOADING);
        }
    }

    // list / empty view

    public void showList() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void showEmptyView() {
        if (emptyView == null) {
            return;
        }
        emptyView.setType(error != null ? errorViewType(error) : getEmptyViewType());
        emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /** Keeps the error; the empty view shows it while the list has nothing to show. */
    public void showError(LoadError error) {
        this.error = error;
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            showEmptyView();
        }
    }

    public void hideError() {
        this.error = null;
    }

    @Nullable
    protected LoadError getError() {
        return error;
    }

    /** An error as an empty view type: its message, and a button that loads again. */
    protected SmartEmptyViewAnimated.ViewType errorViewType(LoadError error) {
        ErrorType type = error.getType() != null ? error.getType() : ErrorType.GENERAL;
        int message = type == ErrorType.SERVER_RETURN_ERROR && error.getDetails() == null
                ? ErrorUtils.getErrorMessageRes(type)
                : ErrorUtils.getErrorMessageRes(type, error.getDetails());
        return new SmartEmptyViewAnimated.ViewType(0, message, R.string.refresh);
    }

    // progress

    public void showProgress() {
        setProgressVisible(true);
    }

    public void hideProgress() {
        setProgressVisible(false);
    }

    public void setProgressVisible(boolean visible) {
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public void showRefreshing() {
        setRefreshing(true);
    }

    public void hideRefreshing() {
        setRefreshing(false);
    }

    /** Observes the data for as long as this fragment's view exists. */
    protected <V> void observe(LiveData<V> data, Observer<V> observer) {
        data.observe(getViewLifecycleOwner(), observer);
    }
}
