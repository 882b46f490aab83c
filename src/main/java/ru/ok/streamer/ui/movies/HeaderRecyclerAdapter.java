/*
 * Adapter decorator that shows getHeaderCount() header rows ahead of another adapter's rows. Every
 * position below the header count is a header. Any other position is shifted down by the header
 * count before it reaches the wrapped adapter, for binding, view types and ids alike. A data
 * observer on the wrapped adapter shifts its change notifications up by the same amount, so the
 * two adapters agree on positions. Subclasses supply the header view type, count, creation and
 * binding.
 */
package ru.ok.streamer.ui.movies;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps another adapter and places header items before its items.
 */
public abstract class HeaderRecyclerAdapter extends RecyclerView.Adapter
{
    protected final RecyclerView.Adapter wrappedAdapter;

    public HeaderRecyclerAdapter(RecyclerView.Adapter wrappedAdapter)
    {
        this.wrappedAdapter = wrappedAdapter;
        // Stable ids follow the wrapped adapter's setting.
        setHasStableIds(wrappedAdapter.hasStableIds());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Wrapped view types must differ from getHeaderViewType(); otherwise wrapped rows would be
        // built as headers.
        if (isHeaderViewType(viewType))
            return createHeaderViewHolder(parent, viewType);
        else
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // With one header, position 3 binds wrapped item 2; with no headers, positions pass
        // through unchanged.
        final int headerCount = getHeaderCount();
        if (headerCount > 0) {
            final int viewType = getItemViewType(position);
            if (isHeaderViewType(viewType))
                bindHeaderViewHolder(holder, viewType);
            else
                wrappedAdapter.onBindViewHolder(holder, position - headerCount);
        } else {
            wrappedAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + getHeaderCount();
    }

    @Override
    public long getItemId(int i) {
        // Every header row reports the header view type as its id; other ids come from the wrapped
        // adapter at the shifted position.
        final int headerCount = getHeaderCount();
        if (i < headerCount)
            return getHeaderViewType();
        else
            return wrappedAdapter.getItemId(i - headerCount);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // The observer registered here is removed in onDetachedFromRecyclerView(RecyclerView), which undoes these steps in
        // reverse order. Keep the two methods in step.
        super.onAttachedToRecyclerView(recyclerView);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public int getItemViewType(int position)
    {
        final int headerCount = getHeaderCount();
        if (headerCount > 0)
        {
            if (position < headerCount)
                return getHeaderViewType();
            else
                return wrappedAdapter.getItemViewType(position - headerCount);
        }
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        wrappedAdapter.unregisterAdapterDataObserver(observer);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Forwarded to the wrapped adapter for every holder, header holders included.
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    protected boolean isHeaderViewType(int viewType)
    {
        return viewType == getHeaderViewType();
    }

    /**
     * With one header, the wrapped adapter inserting 2 items at 0 becomes
     * notifyItemRangeInserted(1, 2) here.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged() {
            HeaderRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int pos, int count) {
            HeaderRecyclerAdapter.this.notifyItemRangeInserted(pos + getHeaderCount(), count);
        }

        @Override
        public void onItemRangeRemoved(int pos, int count) {
            HeaderRecyclerAdapter.this.notifyItemRangeRemoved(pos + getHeaderCount(), count);
        }

        @Override
        public void onItemRangeChanged(int pos, int count) {
            HeaderRecyclerAdapter.this.notifyItemRangeChanged(pos + getHeaderCount(), count);
        }

        @Override
        public void onItemRangeChanged(int pos, int count, Object payload) {
            HeaderRecyclerAdapter.this.notifyItemRangeChanged(pos + getHeaderCount(), count, payload);
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count)
        {
            // Moves are reported one item at a time; with one header, from 3 to 5 with count 2
            // gives the moves 4 to 6 and 5 to 7.
            for (int i = 0; i < count; i++) {
                HeaderRecyclerAdapter.this.notifyItemMoved(from + i + getHeaderCount(), to + i + getHeaderCount());
            }
        }
    };

    protected abstract RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType);
    protected abstract void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);
    protected abstract int getHeaderViewType();
    protected abstract int getHeaderCount();
}
