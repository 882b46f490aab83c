/*
 * Puts header rows ahead of another RecyclerView adapter. Positions below getHeaderCount() are
 * headers built by the subclass, and a position p past them maps to wrapped position p minus the
 * header count. The view type decides which side creates and binds a holder, and headers use
 * getHeaderViewType(). While this adapter is attached, an observer on the wrapped adapter re-sends
 * its change events shifted by the header count.
 */
package ru.ok.streamer.ui.movies;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import ru.ok.live.R;

/**
 * An adapter wrapper that adds a header to a standard adapter.
 */
public abstract class HeaderWrapperAdapter extends RecyclerView.Adapter {

    public HeaderWrapperAdapter(RecyclerView.Adapter adapter) {
        wrappedAdapter = adapter;
        // Stable ids follow the wrapped adapter, whose ids are passed through for non-header rows.
        setHasStableIds(adapter.hasStableIds());
    }

    @Override
    public long getItemId(int position) {
        // Header rows use the header view type as their id; other rows use the wrapped id at the
        // shifted position. Example: with 1 header, position 3 asks the wrapped adapter for
        // position 2.
        int header = getHeaderCount();
        if (position < header) {
            return getHeaderViewType();
        }
        return wrappedAdapter.getItemId(position - header);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + getHeaderCount();
    }

    /**
     * Callers pass a view type here, not a position, and the test is true only for the header view
     * type.
     */
    protected boolean isHeaderPosition(int position) {
        return position == getHeaderViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than the header type goes to the wrapped adapter, so the wrapped
        // adapter's view types must differ from the header type.
        if (isHeaderPosition(viewType)) {
            return createHeaderViewHolder(parent, viewType);
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int header = getHeaderCount();
        // With no headers, positions pass straight through; otherwise the view type picks either
        // the header binding or the wrapped holder at the shifted position.
        if (header > 0) {
            int viewType = getItemViewType(position);
            if (isHeaderPosition(viewType)) {
                bindHeaderViewHolder(holder, viewType);
                return;
            }
            wrappedAdapter.onBindViewHolder(holder, position - header);
            return;
        }
        wrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override public int getItemViewType(int position) {
        int header = getHeaderCount();
        if (header > 0) {
            if (position < header) {
                return getHeaderViewType();
            }
            return wrappedAdapter.getItemViewType(position - header);
        }
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The observer is unregistered before the wrapped adapter is detached, and
        // onAttachedToRecyclerView registers it after the wrapped adapter is attached, so
        // forwarding only happens while attached.
        wrappedAdapter.unregisterAdapterDataObserver(observer);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every recycled holder goes to the wrapped adapter, header holders included.
        wrappedAdapter.onViewRecycled(holder);
    }

    protected abstract int getHeaderCount();

    protected abstract RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType);

    /**
     * Subclasses may override this; the default is the id resource view_type_header.
     */
    protected int getHeaderViewType() {
        return R.id.view_type_header;
    }

    // Forwards change notifications of the wrapped adapter to this adapter
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Example: with 2 headers, a change at wrapped position 0 is reported at position 2
            // here.
            HeaderWrapperAdapter.this.notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
        }
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            HeaderWrapperAdapter.this.notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            HeaderWrapperAdapter.this.notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
        }
        // A block move is forwarded one item at a time. Example: from 2 to 5 with count 3 gives
        // moves 2→5, 3→6, 4→7, each shifted by the header count.
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                HeaderWrapperAdapter.this.notifyItemMoved(fromPosition + i + getHeaderCount(), toPosition + i + getHeaderCount());
            }
        }
    };

    /**
     * Declared after observer but assigned in the constructor, which runs after field
     * initializers, so both are set before any callback can use them.
     */
    protected final RecyclerView.Adapter wrappedAdapter;

}
