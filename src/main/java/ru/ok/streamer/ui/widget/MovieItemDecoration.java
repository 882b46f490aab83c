/*
 * Adds top spacing above movie list items, or shows their divider, based on each item's view tag
 * and the tag of the item handled just before it. getItemOffsets first hides any top_divider child
 * and zeroes the offsets. For positions inside the computed range, it then adds spacing at a
 * big-tagged boundary or shows the divider between two untagged items. previousTag carries state
 * between calls, so the result depends on the order in which RecyclerView asks for offsets.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

public final class MovieItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final String bigTag;
    private String previousTag;
    private int columns = 1;

    public MovieItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.movies_item_space);
        // The big tag is the decimal string of a resource id, and it is compared with
        // view.getTag().toString().
        bigTag = String.valueOf(R.id.list_decorator_item_big_tag);
    }

    public MovieItemDecoration(Context context, int columns) {
        this(context);
        if (columns >= 0) {
            // A negative count is ignored and the default of 1 is kept; zero is accepted.
            this.columns = columns;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Object tagObj = view.getTag();

        View divider = view.findViewById(R.id.top_divider);
        boolean hasDivider = divider != null;

        if (hasDivider) {
            divider.setVisibility(View.GONE);
        }

        String tag = tagObj != null ? tagObj.toString() : null;

        outRect.set(0, 0, 0, 0);

        if (isInItemRange(view, parent)) {
            if (isBigTagBoundary(tag)) {
                outRect.set(0, spacing, 0, 0);
            } else if (isUntagged(tag) && hasDivider) {
                divider.setVisibility(View.VISIBLE);
            }
        }

        previousTag = tag;
    }

    private boolean isUntagged(String tag) {
        return tag == null && previousTag == null;
    }

    private boolean isBigTagBoundary(String tag) {
        // Because && binds before ||, this is true when this item is big-tagged, or when it is
        // untagged and follows a big-tagged item.
        return tag == null && bigTag.equals(previousTag) || bigTag.equals(tag);
    }

    private boolean isInItemRange(View view, RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            int position = parent.getChildLayoutPosition(view);
            int spanCount = ((GridLayoutManager) lm).getSpanCount();
            // A grid skips the first columns times spanCount positions and the tail. For example,
            // with columns 1, spanCount 2 and 10 items, positions 2 to 8 qualify.
            return position >= columns * spanCount && position <= parent.getAdapter().getItemCount() - spanCount;
        } else if (lm instanceof LinearLayoutManager) {
            int position = parent.getChildLayoutPosition(view);
            return position >= columns && position <= parent.getAdapter().getItemCount();
        } else {
            return false;
        }
    }
}
