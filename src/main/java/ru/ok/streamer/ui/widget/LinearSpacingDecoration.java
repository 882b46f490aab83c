/*
 * Adds a fixed gap before every RecyclerView item along the list's axis, plus the same gap after
 * the last item, so both ends match. Orientation is read once from the layout manager in the
 * constructor, and a later orientation change is not picked up.
 */
package ru.ok.streamer.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class LinearSpacingDecoration extends RecyclerView.ItemDecoration {

    private boolean vertical;
    private final int spacing;

    public LinearSpacingDecoration(int spacing, LinearLayoutManager layoutManager) {
        this.spacing = spacing;
        this.vertical = layoutManager.getOrientation() == LinearLayoutManager.VERTICAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);
        // With 5 items, position 4 satisfies 4 >= 4 and counts as last; a view with no position
        // (-1) never does.
        boolean last = pos >= parent.getAdapter().getItemCount() - 1;

        if (vertical) {
            outRect.top += spacing;
            if (last) {
                outRect.bottom += spacing;
            }
        } else {
            outRect.left += spacing;
            if (last) {
                outRect.right += spacing;
            }
        }
    }
}
