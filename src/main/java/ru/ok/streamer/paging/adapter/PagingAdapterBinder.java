/*
 * Bridges a PagedLoader to an ItemsAdapter: as a PagingListener it inserts loaded items and shows
 * or hides status rows for spinners, errors and the empty state, while two scroll listeners ask
 * the loader for more when an end of the list comes into view. Backward status rows go to the head
 * of the list, all others to the tail. For a backward page, itemsLoaded remembers the first
 * visible content row and its offset, and loadFinished restores that position so the prepended
 * rows do not shift the view. Error rows retry their direction on click.
 */
package ru.ok.streamer.paging.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.ok.net.error.ErrorResponseException;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PagedLoader;
import ru.ok.streamer.paging.PagingListener;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class PagingAdapterBinder<T extends ItemsAdapter.Item> implements PagingListener<T> {
    private final Context context;
    public final RecyclerView recyclerView;
    public final LinearLayoutManager layoutManager;
    private final PagingScrollListener bottomScrollListener;
    private final PagingScrollListener topScrollListener;
    private final ItemsAdapter.Item emptyItem;

    private final ErrorItem bigErrorItem;
    private final ItemsAdapter.Item forwardErrorItem;
    private final ItemsAdapter.Item backwardErrorItem;

    private final ItemsAdapter.Item initialProgressItem;
    private final ItemsAdapter.Item forwardProgressItem;
    private final ItemsAdapter.Item backwardProgressItem;

    public final ItemsAdapter adapter;

    /**
     * When true, a backward anchor's offset is measured from the list's bottom edge instead of its
     * top.
     */
    public boolean anchorFromBottom = false;

    /**
     * Read by pickErrorType whenever the initial error is set; the big error row starts with the
     * default type.
     */
    public SmartEmptyViewAnimated.ViewType genericErrorType = SmartEmptyViewAnimated.defaultType;
    public SmartEmptyViewAnimated.ViewType networkErrorType = SmartEmptyViewAnimated.defaultType;

    private ItemsAdapter.Item anchorItem;
    private int anchorOffset;

    /**
     * Id of the row to show after the INITIAL load; -1 turns this off.
     */
    public long scrollToId = -1;
    public PagingAdapterBinder(Context context, ItemsAdapter adapter, RecyclerView recyclerView, PagedLoader<T> pagedLoader, LinearLayoutManager layoutManager, ItemsAdapter.Item emptyItem) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        bottomScrollListener = new PagingScrollListener(adapter, pagedLoader, true);
        topScrollListener = new PagingScrollListener(adapter, pagedLoader, false);

        recyclerView.addOnScrollListener(bottomScrollListener);
        recyclerView.addOnScrollListener(topScrollListener);

        // Height of the forward and backward spinner rows.
        final int spinnerHeight = UiUtils.dpToPx(context, 64);

        this.emptyItem = emptyItem;

        this.bigErrorItem = new ErrorItem(genericErrorType, new RetryListener(pagedLoader, LoadDirection.INITIAL), "stub.errorBig");
        this.forwardErrorItem = new ErrorFooterItem(new RetryListener(pagedLoader, LoadDirection.FORWARD), true);
        this.backwardErrorItem = new ErrorFooterItem(new RetryListener(pagedLoader, LoadDirection.BACKWARD), false);

        // The three spinners share one factory; their ids differ by height and forward flag, so
        // the initial and backward spinners, both built with false, are told apart by height.
        this.initialProgressItem = new ProgressBarItem(-1, false);
        this.forwardProgressItem = new ProgressBarItem(spinnerHeight, true);
        this.backwardProgressItem = new ProgressBarItem(spinnerHeight, false);

        // This one registration covers all spinner rows, since they share a factory.
        adapter.registerFactory(initialProgressItem.factory);

        adapter.registerFactory(emptyItem.factory);
        adapter.registerFactory(forwardErrorItem.factory);

        this.adapter = adapter;
    }

    @Override
    public void setInitialLoading(boolean loading) {
        updateStatusItem(initialProgressItem, loading, false);
    }

    @Override
    public void setForwardLoading(boolean loading) {
        updateStatusItem(forwardProgressItem, loading, false);
    }

    @Override
    public void setBackwardLoading(boolean loading) {
        updateStatusItem(backwardProgressItem, loading, true);
    }

    @Override
    public void setInitialError(Exception e) {
        // A null error still picks a type, but the row is then hidden.
        bigErrorItem.type = pickErrorType(e);
        updateStatusItem(bigErrorItem, e != null, false);
    }

    private SmartEmptyViewAnimated.ViewType pickErrorType(Exception e) {
        // ErrorResponseException selects networkErrorType; any other exception, or null, gets
        // genericErrorType.
        if(e instanceof ErrorResponseException) {
            return networkErrorType;
        }

        return genericErrorType;
    }

    @Override
    public void setForwardError(Exception e) {
        updateStatusItem(forwardErrorItem, e != null, false);
    }

    @Override
    public void setBackwardError(Exception e) {
        updateStatusItem(backwardErrorItem, e != null, true);
    }

    @Override
    public void setEmptyState(boolean empty) {
        updateStatusItem(emptyItem, empty, false);
        // Fires on every push with empty set, and notifyState pushes after each loader change, so
        // it can fire more than once in a row.
        if (emptyShownListener != null && empty) {
            emptyShownListener.onEmptyShown();
        }
    }

    @Override
    public void itemsLoaded(List items, LoadDirection direction) {
        // Drops any anchor left from an earlier call so loadFinished only restores one taken for
        // this batch.
        anchorItem = null;
        anchorOffset = 0;

        if(direction == LoadDirection.BACKWARD) {
            // Finds the first child that shows a content row, skipping spinner rows and children
            // without an adapter position.
            for(int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);

                int pos = recyclerView.getChildViewHolder(view).getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION) continue;

                ItemsAdapter.Item item = adapter.items.get(pos);
                if(!isStatusItem(item)) {
                    anchorItem = item;
                    if (anchorFromBottom) {
                        // Example: list height 1000 and the row's bottom at 700 gives an offset of
                        // 300.
                        anchorOffset = recyclerView.getHeight() - view.getBottom();
                    } else {
                        anchorOffset = view.getTop();
                    }
                    break;
                }
            }

            // A shown backward spinner is taken to sit at index 0, so new rows go right after it.
            if(backwardProgressItem.attached) {
                adapter.insertItemsAndRefresh(items, 1);
            } else {
                adapter.insertItemsAndRefresh(items, 0);
            }
            adapter.notifyDataSetChanged();
        } else {
            // A shown forward spinner is taken to be the last row, so new rows go right before it;
            // INITIAL pages and replayed items take this path too.
            if(forwardProgressItem.attached){
                adapter.insertItems(items, adapter.items.size() - 1);
            } else {
                adapter.insertItems(items, adapter.items.size());
            }
        }
    }

    /**
     * Only spinner rows count here, so error and empty rows can still become the anchor.
     */
    private boolean isStatusItem(ItemsAdapter.Item item) {
        return item == initialProgressItem || item == backwardProgressItem || item == forwardProgressItem;
    }

    @Override
    public void itemRemoved(T item) {
        int i = adapter.items.indexOf(item);
        if(i != -1) {
            adapter.removeItemAt(i);
        }
    }

    @Override
    public void itemChanged(T oldItem, T newItem) {
        int i = adapter.items.indexOf(oldItem);
        if(i == -1) return;
        adapter.setItem(i, newItem);
    }

    @Override
    public void loadFinished(LoadDirection direction) {
        if(direction == LoadDirection.BACKWARD) {
            if(anchorItem != null) {
                int pos = adapter.items.indexOf(anchorItem);
                // Puts the anchored row back at its saved offset after the prepended rows pushed
                // it down.
                layoutManager.scrollToPositionWithOffset(pos, anchorOffset);
                anchorItem = null;
            }
        } else if (direction == LoadDirection.INITIAL && scrollToId != -1){
            // Scans for the first row whose itemId matches and offsets it by half the list height.
            for(int i = 0; i < adapter.items.size(); i++) {
                if(adapter.items.get(i).itemId == scrollToId) {
                    layoutManager.scrollToPositionWithOffset(i, recyclerView.getHeight()/2);
                    break;
                }
            }
        }
    }

    @Override
    public void itemInserted(T item) {
        // Checked before inserting: if the list was at its start, it scrolls back to 0 so the new
        // first row is seen.
        boolean startVisible = layoutManager.findFirstVisibleItemPosition() == 0;

        adapter.prependItem(item);
        if(startVisible) recyclerView.scrollToPosition(0);
    }

    /**
     * Showing adds the row only when it is not attached, at the head if first is set and at the
     * tail otherwise; hiding removes it if present, so repeated calls with the same value change
     * nothing.
     */
    private void updateStatusItem(ItemsAdapter.Item item, boolean show, boolean first) {
        if(show) {
            if(!item.attached) {
                if(first) {
                    adapter.prependItem(item);
                } else {
                    adapter.appendItem(item);
                }
            }
        } else {
            adapter.removeItem(item);
        }
    }

    /**
     * Removes both paging scroll listeners; the loader and adapter are left as they are.
     */
    public void detach() {
        recyclerView.removeOnScrollListener(topScrollListener);
        recyclerView.removeOnScrollListener(bottomScrollListener);
    }

    private static class RetryListener implements View.OnClickListener {
        private final PagedLoader loader;
        private final LoadDirection direction;

        public RetryListener(PagedLoader loader, LoadDirection direction) {
            this.loader = loader;
            this.direction = direction;
        }

        @Override
        public void onClick(View v) {
            // PagedLoader.retry throws if a request is pending or no error is stored for this
            // direction.
            loader.retry(direction);
        }
    }
    public OnEmptyShownListener emptyShownListener;

    public interface OnEmptyShownListener {
        void onEmptyShown();
    }
}
