package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import ru.ok.live.R;

/**
 * Makes spacing on top of list items.
 * Supports both linear and grid layout managers.
 * Also supports tags to make spacing before groups of items:
 * items, that return the {@code bigTag} string or {@code null} just after the {@code bigTag} item,
 * will be spaced too.
 */
public final class ListSpacingDecoration
    extends RecyclerView.ItemDecoration {

    /**
     * The decoration keeps state between calls, in previousTag. Each RecyclerView needs its own
     * instance, and results depend on items being measured in order.
     */
    private final int spacing;
    private int spanCount = 1;

    // Tag for specifying big tag items
    private final String bigTag;
    // Tag of the previous item. Used to detect untagged items subsequent to big tag items.
    private String previousTag;

    public ListSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.movies_item_space);
        // Tags are compared by toString(), so a view tagged with the Integer id matches this
        // string as well.
        bigTag = String.valueOf(R.id.list_decorator_item_big_tag);
    }

    public ListSpacingDecoration(Context context, int spanCount) {
        this(context);
        // A spanCount that is zero or negative is ignored, and the default of 1 is kept.
        if (spanCount>0) this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final Object tagObject = view.getTag();
        final View topDivider = view.findViewById(R.id.top_divider);
        final boolean isCustomView = topDivider != null;
        if (isCustomView) {
            // The divider is hidden first so that a recycled view does not keep a divider shown
            // for its previous item.
            topDivider.setVisibility(View.GONE);
        }
        final String tag;
        if (tagObject != null) {
            tag = tagObject.toString();
        } else {
            tag = null;
        }

        // Earlier offsets are discarded. An item gets either the top spacing or nothing.
        outRect.set(0, 0, 0, 0);

        if (isSpacedItem(view, parent)) {
            if (isBigTagItem(tag)) {
                outRect.set(0, spacing, 0, 0);
            } else if (isUntagged(tag) && isCustomView) {
                topDivider.setVisibility(View.VISIBLE);
            }
        }
        // This is recorded for every item, including items that are not spaced, so the next item
        // sees its real predecessor.
        previousTag = tag;
    }

    private boolean isUntagged(String tag) {
        return tag == null && previousTag == null;
    }

    private boolean isBigTagItem(String tag) {
        // && binds tighter than ||. The item is big when it carries bigTag itself, or when it is
        // untagged and directly follows a bigTag item.
        return tag == null && bigTag.equals(previousTag) || bigTag.equals(tag);
    }

    private boolean isSpacedItem(View view, RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        // GridLayoutManager extends LinearLayoutManager, so the grid check must come first. Any
        // other layout manager, or none, gives no spacing.
        if (layoutManager instanceof GridLayoutManager) {
            int pos = parent.getChildLayoutPosition(view);
            int firstRowPosition = ((GridLayoutManager) layoutManager).getSpanCount();
            return pos >= firstRowPosition*spanCount && pos <= parent.getAdapter().getItemCount() - firstRowPosition;

        } else if (layoutManager instanceof LinearLayoutManager) {
            int pos = parent.getChildLayoutPosition(view);
            return pos >= spanCount && pos <= parent.getAdapter().getItemCount();
        }
        return false;
    }

}
