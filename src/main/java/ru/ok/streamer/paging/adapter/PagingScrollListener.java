/*
 * Asks a PagedLoader for the next page when an end of the list is on screen after any scroll. In
 * forward mode it checks whether the last child shows the adapter's last row, in backward mode
 * whether the first child shows row 0; since status rows sit at the ends, reaching a spinner row
 * counts. The loader's own guards drop calls while a request is pending, after an error or at that
 * end.
 */
package ru.ok.streamer.paging.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.streamer.paging.PagedLoader;

public class PagingScrollListener extends RecyclerView.OnScrollListener {
    private final ItemsAdapter adapter;
    private final PagedLoader loader;
    private final boolean forward; //false -> backward

    public PagingScrollListener(ItemsAdapter adapter, PagedLoader loader, boolean forward) {
        this.adapter = adapter;
        this.loader = loader;
        this.forward = forward;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int childCount = recyclerView.getChildCount();
        // Nothing is laid out yet, so there is no child to inspect.
        if (childCount == 0) {
            return;
        }

        if (forward) {
            View lastView = recyclerView.getChildAt(childCount - 1);
            int lastViewPosition = recyclerView.getChildViewHolder(lastView).getAdapterPosition();
            boolean lastViewIsLast = lastViewPosition == adapter.getItemCount() - 1;

            if (lastViewIsLast)
                loader.loadForward();
        } else {
            View firstView = recyclerView.getChildAt(0);
            int firstViewPosition = recyclerView.getChildViewHolder(firstView).getAdapterPosition();
            boolean firstViewIsFirst = firstViewPosition == 0;
            if (firstViewIsFirst)
                loader.loadBackward();
        }
    }
}
