/*
 * Adds a fixed gap before every item of a linear RecyclerView, and a second gap after the last
 * item, along the list's axis. The axis is read once from the LinearLayoutManager when the
 * decoration is constructed.
 */
package ru.ok.streamer.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    /**
     * Set only in the constructor, so a later change of orientation on the layout manager is not
     * picked up.
     */
    private boolean vertical;

    public SpacingItemDecoration(int spacing, LinearLayoutManager lm) {
        this.spacing = spacing;
        vertical = lm.getOrientation() == LinearLayoutManager.VERTICAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int childPosition = parent.getChildAdapterPosition(view);
        // Any position at or past getItemCount() - 1 also gets the trailing gap.
        boolean lastInList = childPosition >= parent.getAdapter().getItemCount() - 1;

        // Offsets are added to what super leaves in outRect. With spacing 8 and three vertical
        // items, each item gets 8 above it and the third also gets 8 below it: 8 at both ends and
        // 8 between neighbours.
        if (vertical) {
            outRect.top += spacing;
            if (lastInList) {
                outRect.bottom += spacing;
            }
        } else {
            outRect.left += spacing;
            if (lastInList) {
                outRect.right += spacing;
            }
        }
    }
}
