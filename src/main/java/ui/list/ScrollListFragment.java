package ui.list;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.streamer.list.ItemsReceiver;
import ru.ok.streamer.list.ScrollPagingFragment;

/**
 * A loader-backed list that loads further pages as it is scrolled (see ScrollPagingFragment), with
 * an optional pull-to-refresh.
 */
public abstract class ScrollListFragment<T, A extends RecyclerView.Adapter & ItemsReceiver<T>>
        extends ScrollPagingFragment<T, A> {

    /** Whether the list has pull-to-refresh. */
    protected boolean hasSwipeRefresh() {
        return true;
    }

    @Override
    protected final boolean isRefreshEnabled() {
        return hasSwipeRefresh();
    }

    /** Shown while a fresh load runs. */
    protected void showLoading() {
        showProgress();
    }

    @Override
    public void onRefresh() {
        if (!isLoading) {
            showLoading();
        }
        super.onRefresh();
    }
}
