/*
 * Wraps another RecyclerView adapter and can append one extra loading-indicator row after its
 * items. Changes in the wrapped adapter are relayed as the same notifications at the same
 * positions, since the indicator only ever sits at the end. setLoadingShown applies a change at
 * once. showLoading also applies at once but notifies only while attached. showLoadingDeferred and
 * hideLoading post the change to the list, and loadingWanted decides the state applied when the
 * post runs.
 */
package ok.android.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;

public final class LoadMoreAdapter extends RecyclerView.Adapter {

    private final RecyclerView.Adapter adapter;
    private boolean loadingShown = false;
    // What the last show or hide call asked for; a posted change applies it when it runs.
    private boolean loadingWanted = false;
    private RecyclerView recyclerView;

    public LoadMoreAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                LoadMoreAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                LoadMoreAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                LoadMoreAdapter.this.notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                LoadMoreAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                LoadMoreAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A moved range becomes one move per item: moving 3 items from 2 to 5 sends (2,5),
                // (3,6) and (4,7).
                for (int i = 0; i < itemCount; i++) {
                    LoadMoreAdapter.this.notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }
        });
        // This adapter has no observers yet inside the constructor, so setHasStableIds cannot
        // throw here.
        setHasStableIds(adapter.hasStableIds());
    }

    @Override
    public long getItemId(int position) {
        // The indicator row sits at the wrapped count and gets the fixed id 0.
        if (loadingShown && (position == adapter.getItemCount())) {
            return 0L;
        }
        return adapter.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a resource id, and the wrapped adapter's own view types must not equal
        // it.
        if (viewType == R.id.view_type_load_more) {
            DebugLog.debug("Create load more holder");
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);

            return new LoadMoreViewHolder(view);
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The indicator row has no data, so nothing is bound.
        if (getItemViewType(position) == R.id.view_type_load_more) {
            DebugLog.debug("Bind load more");
            // NOP
        } else {
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the wrapped count while the indicator is shown, so 10 wrapped items give
        // 11.
        return adapter.getItemCount() + (loadingShown ? 1 : 0);
    }

    /**
     * Applied at once, even with no list attached. With 10 items the indicator position is 10 in
     * both branches: getItemCount()-1 after showing, getItemCount() after hiding.
     */
    public void setLoadingShown(boolean loading) {
        loadingWanted = loading;
        // Nothing is notified when the state is unchanged, so repeated calls with the same value
        // send nothing.
        if (loadingShown != loading) {
            DebugLog.debugFormat("[%s]", loading);

            loadingShown = loading;
            if (loading) {
                notifyItemInserted(getItemCount() - 1);
            } else {
                notifyItemRemoved(getItemCount());
            }
        }
    }

    public void showLoading() {
        DebugLog.debug("show loading indicator");
        loadingWanted = true;
        if (!loadingShown) {
            loadingShown = true;
            // With no list attached only the flag changes and no insertion is sent; the count
            // already includes the row.
            if (recyclerView != null) {
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    /**
     * Posting moves the change out of the current call, because RecyclerView rejects notifications
     * while it computes a layout or scrolls.
     */
    public void showLoadingDeferred() {
        DebugLog.debug("show loading indicator");
        loadingWanted = true;
        if (recyclerView != null) {
            // The flag and the index are applied together when the post runs, so the count
            // changes only with its notification. A show or hide called before then decides
            // what it applies.
            recyclerView.post(() -> setLoadingShown(loadingWanted));
        } else {
            // With no list attached only the flag is set, and no notification is sent.
            loadingShown = true;
        }
    }

    /**
     * Mirrors showLoadingDeferred. For example, hideLoading followed by showLoadingDeferred before
     * either post runs leaves loadingWanted true, so both posted calls apply true and the row
     * stays.
     */
    public void hideLoading() {
        DebugLog.debug("hide loading indicator");
        loadingWanted = false;
        if (recyclerView != null) {
            recyclerView.post(() -> setLoadingShown(loadingWanted));
        } else {
            loadingShown = false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reports the indicator type at the wrapped count even while hidden. The list does not ask
        // for that position then, because getItemCount() leaves it out.
        if (adapter.getItemCount() == position) {
            return R.id.view_type_load_more;
        }
        return adapter.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the posting methods have a list to post to; cleared on detach so they fall back
        // to setting the flag only.
        this.recyclerView = recyclerView;
        // The wrapped adapter also receives attach and detach here, because it is not itself set
        // on the list.
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        adapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Indicator holders were not created by the wrapped adapter, so they are not passed to its
        // onViewRecycled.
        if (holder instanceof LoadMoreViewHolder) {
            return;
        }
        adapter.onViewRecycled(holder);
    }

    public boolean isLoadingShown() {
        return loadingShown;
    }

    /**
     * Holder for the indicator row; its class lets onViewRecycled tell it apart from wrapped
     * holders.
     */
    private static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
