package ru.ok.streamer.ui.movies;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

/**
 * Puts getHeaderCount() header rows ahead of the wrapped adapter's items, shifting wrapped
 * positions by the header count. With 2 headers, position 5 maps to wrapped position 3.
 */
public abstract class HeaderAdapterWrapper extends RecyclerView.a_2 {

    protected final RecyclerView.a_2 wrapped;
    /**
     * Relays the wrapped adapter's change notifications to this adapter's observers, passing the
     * positions on unchanged.
     */
    private final RecyclerView.c_2 dataObserver = new RecyclerView.c_2() {
        @Override
        public void a() {
            HeaderAdapterWrapper.this.e();
        }
    
        @Override
        public void a(int positionStart, int itemCount) {
            HeaderAdapterWrapper.this.a(positionStart, itemCount);
        }
    
        @Override
        public void a(int positionStart, int itemCount, Object payload) {
            HeaderAdapterWrapper.this.a(positionStart, itemCount, payload);
        }
    
        @Override
        public void b(int positionStart, int itemCount) {
            HeaderAdapterWrapper.this.c(positionStart, itemCount);
        }
    
        @Override
        public void c(int positionStart, int itemCount) {
            HeaderAdapterWrapper.this.d(positionStart, itemCount);
        }
    
        @Override
        public void a(int fromPosition, int toPosition, int itemCount) {
            // A range move is relayed as one single-item move per item. Moving 3 items from 4 to 8
            // sends 4→8, 5→9 and 6→10.
            for (int k = 0; k < itemCount; k++) {
                HeaderAdapterWrapper.this.b(fromPosition + k, toPosition + k);
            }
        }
    };

    public HeaderAdapterWrapper(RecyclerView.a_2 wrapped) {
        this.wrapped = wrapped;
        a(wrapped.c());
    }

    /**
     * Every header row shares this one view type. A wrapped item with the same value would be
     * built as a header.
     */
    protected int getHeaderViewType(){
        return R.id.view_type_header;
    }

    protected abstract int getHeaderCount();

    protected abstract RecyclerView.x createHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindHeaderViewHolder(RecyclerView.x holder, int index);

    @Override
    public long b(int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            return getHeaderViewType();
        } else {
            return this.wrapped.b(position - headerCount);
        }
    }

    @Override
    public int b() {
        return this.wrapped.b() + getHeaderCount();
    }

    protected boolean isHeaderViewType(int viewType) {
        return viewType == getHeaderViewType();
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int viewType) {
        return isHeaderViewType(viewType) ? createHeaderViewHolder(parent, viewType) : wrapped.b(parent, viewType);
    }

    @Override
    public void a(RecyclerView.x holder, int position) {
        int headerCount = getHeaderCount();
        // With no headers, positions pass straight through to the wrapped adapter.
        if (headerCount > 0) {
            int viewType = c(position);
            if (isHeaderViewType(viewType)) {
                bindHeaderViewHolder(holder, viewType);
            } else {
                this.wrapped.a(holder, position - headerCount);
            }
        } else {
            this.wrapped.a(holder, position);
        }
    }

    @Override
    public int c(int position) {
        int headerCount = getHeaderCount();
        if (headerCount > 0) {
            if (position < headerCount) {
                return getHeaderViewType();
            } else {
                return this.wrapped.c(position - headerCount);
            }
        } else {
            return this.wrapped.c(position);
        }
    }

    @Override
    public void b(RecyclerView recyclerView) {
        super.b(recyclerView);
        // The relay observer is removed here and added in a(RecyclerView) below. Both calls are
        // also forwarded to the wrapped adapter.
        this.wrapped.b(this.dataObserver);
        this.wrapped.b(recyclerView);
    }

    @Override
    public void a(RecyclerView recyclerView) {
        super.a(recyclerView);
        this.wrapped.a(recyclerView);
        this.wrapped.a(this.dataObserver);
    }

    @Override
    public void a(RecyclerView.x holder) {
        this.wrapped.a(holder);
    }

}
