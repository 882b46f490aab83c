/*
 * Places getHeaderCount() header rows in front of the rows of a wrapped adapter. Positions below
 * the header count are headers, and every later position p maps to wrapped position p minus the
 * header count. Creating, binding, ids and view types are dispatched on that split. The wrapped
 * adapter's change notifications are relayed with their positions shifted, through an observer
 * that is registered only while this adapter is attached to a RecyclerView. Subclasses supply the
 * count and the header holders.
 */
package ru.ok.streamer.ui.movies;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

public abstract class HeaderAdapterWrapper extends RecyclerView.Adapter {

    /**
     * The adapter whose rows follow the headers; it keeps its own positions, starting at 0.
     */
    protected final RecyclerView.Adapter wrapped;
    /**
     * Relays the wrapped adapter's change notifications to this adapter's observers, its positions
     * shifted by the header count.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            HeaderAdapterWrapper.this.notifyDataSetChanged();
        }
    
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            HeaderAdapterWrapper.this.notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
        }
    
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            HeaderAdapterWrapper.this.notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
        }
    
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            HeaderAdapterWrapper.this.notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
        }
    
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            HeaderAdapterWrapper.this.notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
        }
    
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A range move is relayed as one single-item move per item. Moving 3 items from 4 to 8
            // sends 4→8, 5→9 and 6→10 (each shifted by the header count).
            for (int k = 0; k < itemCount; k++) {
                HeaderAdapterWrapper.this.notifyItemMoved(fromPosition + k + getHeaderCount(), toPosition + k + getHeaderCount());
            }
        }
    };

    public HeaderAdapterWrapper(RecyclerView.Adapter wrapped) {
        this.wrapped = wrapped;
        // Mirrors the wrapped adapter's stable-id setting; header rows then use the header view
        // type as their id.
        setHasStableIds(wrapped.hasStableIds());
    }

    /**
     * One view type serves all header rows; wrapped view types must differ from it, or
     * onCreateViewHolder would build a header for them.
     */
    protected int getHeaderViewType(){
        return R.id.view_type_header;
    }

    protected abstract int getHeaderCount();

    protected abstract RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int index);

    @Override
    public long getItemId(int position) {
        int headerCount = getHeaderCount();
        // With 2 headers, positions 0 and 1 are headers and position 2 asks the wrapped adapter
        // for the id at its position 0.
        if (position < headerCount) {
            return getHeaderViewType();
        } else {
            return this.wrapped.getItemId(position - headerCount);
        }
    }

    @Override
    public int getItemCount() {
        // An empty wrapped adapter still yields the header rows.
        return this.wrapped.getItemCount() + getHeaderCount();
    }

    protected boolean isHeaderViewType(int viewType) {
        return viewType == getHeaderViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return isHeaderViewType(viewType) ? createHeaderViewHolder(parent, viewType) : wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int headerCount = getHeaderCount();
        // With no headers, positions are passed through unchanged.
        if (headerCount > 0) {
            int viewType = getItemViewType(position);
            if (isHeaderViewType(viewType)) {
                bindHeaderViewHolder(holder, viewType);
            } else {
                this.wrapped.onBindViewHolder(holder, position - headerCount);
            }
        } else {
            this.wrapped.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = getHeaderCount();
        if (headerCount > 0) {
            // With 2 headers, position 5 returns the view type of wrapped position 3.
            if (position < headerCount) {
                return getHeaderViewType();
            } else {
                return this.wrapped.getItemViewType(position - headerCount);
            }
        } else {
            return this.wrapped.getItemViewType(position);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The relay observer is removed here and added in onAttachedToRecyclerView(RecyclerView) below. Both calls are
        // also forwarded to the wrapped adapter.
        this.wrapped.unregisterAdapterDataObserver(this.dataObserver);
        this.wrapped.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.wrapped.onAttachedToRecyclerView(recyclerView);
        // The relay observer is registered only after the wrapped adapter has been told it is
        // attached.
        this.wrapped.registerAdapterDataObserver(this.dataObserver);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A header row's holder is this adapter's own, not the wrapped adapter's.
        if (!isHeaderViewType(holder.getItemViewType())) {
            this.wrapped.onViewRecycled(holder);
        }
    }

}
