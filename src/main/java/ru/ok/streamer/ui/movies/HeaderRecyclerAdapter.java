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
        a(wrappedAdapter.d());
    }

    @Override
    public RecyclerView.ViewHolder b(ViewGroup parent, int viewType)
    {
        // Header view types are created here and all others by the wrapped adapter, so
        // getHeaderViewType() must differ from every type the wrapped adapter uses.
        if (isHeaderViewType(viewType))
            return createHeaderViewHolder(parent, viewType);
        else
            return wrappedAdapter.b(parent, viewType);
    }

    @Override
    public void b(RecyclerView.ViewHolder holder, int position)
    {
        // Positions below the header count are headers. The rest are shifted down for the wrapped
        // adapter: with 2 headers, position 5 is wrapped position 3.
        final int headerCount = getHeaderCount();
        if (headerCount > 0) {
            final int viewType = c(position);
            if (isHeaderViewType(viewType))
                bindHeaderViewHolder(holder, viewType);
            else
                wrappedAdapter.b(holder, position - headerCount);
        } else {
            wrappedAdapter.b(holder, position);
        }
    }

    @Override
    public int b() {
        // Wrapped items plus headers: 10 items and 1 header give 11.
        return wrappedAdapter.b() + getHeaderCount();
    }

    @Override
    public long b(int i) {
        final int headerCount = getHeaderCount();
        if (i < headerCount)
            return getHeaderViewType();
        else
            return wrappedAdapter.b(i - headerCount);
    }

    @Override
    public void a(RecyclerView recyclerView)
    {
        // The observer registered here is removed in b(RecyclerView), which undoes these steps in
        // reverse order. Keep the two methods in step.
        super.a(recyclerView);
        wrappedAdapter.a(recyclerView);
        wrappedAdapter.a(observer);
    }

    @Override
    public int c(int position)
    {
        // With no headers, positions pass through unchanged.
        final int headerCount = getHeaderCount();
        if (headerCount > 0)
        {
            if (position < headerCount)
                return getHeaderViewType();
            else
                return wrappedAdapter.c(position - headerCount);
        }
        return wrappedAdapter.c(position);
    }

    @Override
    public void b(RecyclerView recyclerView)
    {
        super.b(recyclerView);
        wrappedAdapter.b(observer);
        wrappedAdapter.b(recyclerView);
    }

    @Override
    public void d(RecyclerView.ViewHolder holder) {
        wrappedAdapter.d(holder);
    }

    /**
     * Subclasses can override this to recognise more than one header type.
     */
    protected boolean isHeaderViewType(int viewType)
    {
        return viewType == getHeaderViewType();
    }

    /**
     * Relays events from the wrapped adapter to this adapter.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void a() {
            HeaderRecyclerAdapter.this.e();
        }

        @Override
        public void b(int pos, int count) {
            HeaderRecyclerAdapter.this.c(pos, count);
        }

        @Override
        public void c(int pos, int count) {
            HeaderRecyclerAdapter.this.d(pos, count);
        }

        @Override
        public void a(int pos, int count) {
            HeaderRecyclerAdapter.this.b(pos, count);
        }

        @Override
        public void a(int pos, int count, Object payload) {
            HeaderRecyclerAdapter.this.a(pos, count, payload);
        }

        @Override
        public void a(int from, int to, int count)
        {
            for (int i = 0; i < count; i++) {
                HeaderRecyclerAdapter.this.a(from + i, to + i);
            }
        }
    };

    protected abstract RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType);
    protected abstract void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);
    protected abstract int getHeaderViewType();
    protected abstract int getHeaderCount();
}
