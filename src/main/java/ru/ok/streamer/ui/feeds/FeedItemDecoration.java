/*
 * Adds a fixed gap below every row of a RecyclerView and paints a divider drawable into that gap.
 * getItemOffsets reserves spacing pixels under each child, and onDrawOver then draws the divider
 * over exactly that strip for each attached child, on top of the rows.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

public class FeedItemDecoration extends RecyclerView.ItemDecoration{
    private final int spacing;
    private final Drawable divider;

    public FeedItemDecoration(Context context, int spacing) {
        this.spacing = spacing;
        this.divider = context.getResources().getDrawable(R.drawable.divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so rows sit flush left, right and top, and the last row
        // gets the gap too.
        outRect.set(0, 0, 0, spacing);
    }

    public void drawDividers(Canvas c, RecyclerView parent) {
        final int count = parent.getChildCount();
        // Visits only the children currently attached to the list, so rows off screen get no draw
        // call.
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            // Each divider spans the child's width and only the gap below the child.
            final int dividerTop = child.getBottom();
            divider.setBounds(child.getLeft(), dividerTop, child.getRight(), dividerTop + spacing);
            divider.draw(c);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        drawDividers(c, parent);
    }

}
