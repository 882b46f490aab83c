package shared.core.app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the empty view while the list's adapter has no items and hides it once items arrive.
 * The list must have its adapter set before bind.
 */
public final class EmptyViewBinder {

    private EmptyViewBinder() {
    }

    public static void bind(final RecyclerView list, final View emptyView) {
        final RecyclerView.Adapter<?> adapter = list.getAdapter();
        final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                update(adapter, emptyView);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                update(adapter, emptyView);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                update(adapter, emptyView);
            }
        };
        adapter.registerAdapterDataObserver(observer);
        update(adapter, emptyView);
    }

    static void update(RecyclerView.Adapter<?> adapter, View emptyView) {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
