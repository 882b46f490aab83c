package ok.android.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;

/**
 * Wraps another adapter and adds one loading row after its items while loadingShown is true. Other
 * positions and view types pass straight through.
 */
public final class LoadMoreAdapter extends RecyclerView.a_2 {

    private final RecyclerView.a_2 adapter;
    private boolean loadingShown = false;
    private RecyclerView recyclerView;

    public LoadMoreAdapter(RecyclerView.a_2 adapter) {
        this.adapter = adapter;
        // The wrapped items keep positions 0 to n-1 here, so changes are relayed with unchanged
        // positions. A range move is relayed one item at a time.
        adapter.a(new RecyclerView.c_2() {
            @Override
            public void a() {
                LoadMoreAdapter.this.e();
            }

            @Override
            public void a(int positionStart, int itemCount) {
                LoadMoreAdapter.this.a(positionStart, itemCount);
            }

            @Override
            public void a(int positionStart, int itemCount, Object payload) {
                LoadMoreAdapter.this.a(positionStart, itemCount, payload);
            }

            @Override
            public void b(int positionStart, int itemCount) {
                LoadMoreAdapter.this.c(positionStart, itemCount);
            }

            @Override
            public void c(int positionStart, int itemCount) {
                LoadMoreAdapter.this.d(positionStart, itemCount);
            }

            @Override
            public void a(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    LoadMoreAdapter.this.b(fromPosition + i, toPosition + i);
                }
            }
        });
        a(adapter.c());
    }

    @Override
    public long b(int position) {
        // The indicator row always gets id 0.
        if (loadingShown && (position == adapter.b())) {
            return 0L;
        }
        return adapter.b(position);
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int viewType) {
        // Only the indicator holder is created here; every other type comes from the wrapped
        // adapter.
        if (viewType == R.id.view_type_load_more) {
            DebugLog.debug("Create load more holder");
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);

            return new LoadMoreViewHolder(view);
        }
        return adapter.b(parent, viewType);
    }

    @Override
    public void a(RecyclerView.x holder, int position) {
        // The indicator row has nothing to bind.
        if (c(position) == R.id.view_type_load_more) {
            DebugLog.debug("Bind load more");
            // NOP
        } else {
            adapter.a(holder, position);
        }
    }

    @Override
    public int b() {
        // Wrapped count plus one while the indicator is shown, e.g. 10 items gives 11, with the
        // indicator at position 10.
        return adapter.b() + (loadingShown ? 1 : 0);
    }

    /**
     * Applied at once, even with no list attached. With 10 items the indicator position is 10 in
     * both branches: b()-1 after showing, b() after hiding.
     */
    public void setLoadingShown(boolean loading) {
        if (loadingShown != loading) {
            DebugLog.debugFormat("[%s]", loading);

            loadingShown = loading;
            if (loading) {
                e(b() - 1);
            } else {
                f(b());
            }
        }
    }

    public void showLoading() {
        DebugLog.debug("show loading indicator");
        if (!loadingShown) {
            loadingShown = true;
            if (recyclerView != null) {
                e(b() - 1);
            }
        }
    }

    /**
     * Like showLoading, but the change is posted, so it runs after the current scroll or layout
     * pass.
     */
    public void showLoadingDeferred() {
        DebugLog.debug("show loading indicator");
        if (!loadingShown) {
            loadingShown = true;
            if (recyclerView != null) {
                // The index is captured now. If the wrapped items change before the post runs, it
                // uses the old position.
                int indicatorIndex = b() - 1;
                recyclerView.post(() -> showLoadingAt(indicatorIndex));
            }
        }
    }

    private void showLoadingAt(int indicatorIndex) {
        e(indicatorIndex);
    }

    /**
     * Always posted. With no list attached only the flag changes.
     */
    public void hideLoading() {
        DebugLog.debug("hide loading indicator");
        if (loadingShown) {
            loadingShown = false;
            if (recyclerView != null) {
                int indicatorIndex = b();
                recyclerView.post(() -> hideLoadingAt(indicatorIndex));
            }
        }
    }

    private void hideLoadingAt(int indicatorIndex) {
        f(indicatorIndex);
    }

    @Override
    public int c(int position) {
        // Reports the indicator type at the wrapped count even while hidden. The list does not ask
        // for that position then, because b() leaves it out.
        if (adapter.b() == position) {
            return R.id.view_type_load_more;
        }
        return adapter.c(position);
    }

    @Override
    public void b(RecyclerView recyclerView) {
        super.b(recyclerView);
        // Kept so show and hide can check for an attached list and post to it.
        this.recyclerView = recyclerView;
        adapter.b(recyclerView);
    }

    @Override
    public void a(RecyclerView recyclerView) {
        super.a(recyclerView);
        this.recyclerView = null;
        adapter.a(recyclerView);
    }

    @Override
    public void a(RecyclerView.x holder) {
        // Indicator holders are not passed on, since the wrapped adapter did not create them.
        if (holder instanceof LoadMoreViewHolder) {
            return;
        }
        adapter.a(holder);
    }

    public boolean isLoadingShown() {
        return loadingShown;
    }

    private static class LoadMoreViewHolder extends RecyclerView.x {

        LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
