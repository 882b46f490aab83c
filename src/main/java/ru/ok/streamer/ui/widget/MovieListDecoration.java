/*
 * Gives inner RecyclerView items a top gap of movies_item_space when they count as "big" and
 * otherwise may show their top_divider child. A view is big when its tag's string equals the
 * string form of R.id.list_decorator_item_big_tag. lastTag carries each view's tag into the next
 * call, so results depend on the order in which RecyclerView asks for offsets.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

public final class MovieListDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private String lastTag;
    private String bigTagKey;
    private int spanCount = 1;

    public MovieListDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.movies_item_space);
        bigTagKey = String.valueOf(R.id.list_decorator_item_big_tag);
    }

    /**
     * A spanCount of zero or less keeps the default of 1.
     */
    public MovieListDecoration(Context context, int spanCount) {
        this(context);
        if (spanCount > 0) {
            this.spanCount = spanCount;
        }
    }

    private boolean isBigTag(String tag) {
        // && binds tighter than ||, so an untagged view that follows a big view also counts as
        // big.
        return tag == null && bigTagKey.equals(lastTag) || bigTagKey.equals(tag);
    }

    private boolean isBothNull(String tag) {
        return tag == null && lastTag == null;
    }

    private boolean isInnerItem(View v, RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            int pos = parent.getChildLayoutPosition(v);
            int firstRow = ((GridLayoutManager) manager).getSpanCount();
            // Example: grid span 2, spanCount 1 and 10 items give inner positions 2 through 8.
            return pos >= firstRow * spanCount && pos <= parent.getAdapter().getItemCount() - firstRow;
        } else if (manager instanceof LinearLayoutManager) {
            int pos = parent.getChildLayoutPosition(v);
            // Any laid-out position is at most itemCount, so this only skips the first spanCount
            // positions.
            return pos >= spanCount && pos <= parent.getAdapter().getItemCount();
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Object o = view.getTag();
        View header = view.findViewById(R.id.top_divider);
        // The divider is hidden on every pass and shown again below only if this pass allows it.
        boolean mustHideHeader = header != null;
        if (mustHideHeader) {
            header.setVisibility(View.GONE);
        }

        String tag = o != null ? o.toString() : null;

        // Offsets are reset here because super is not called; outer items and non-big items get no
        // gap.
        outRect.set(0, 0, 0, 0);
        if (isInnerItem(view, parent)) {
            if (isBigTag(tag)) {
                outRect.set(0, spacing, 0, 0);
            } else if (isBothNull(tag) && mustHideHeader){
                header.setVisibility(View.VISIBLE);
            }
        }

        // Updated on every call, including for items that are not inner, so the next view is
        // compared with this one.
        lastTag = tag;
    }
}
