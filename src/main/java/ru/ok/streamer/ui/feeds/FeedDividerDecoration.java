/*
 * Reserves a gap below each RecyclerView item and paints a divider drawable while the list draws.
 * getItemOffsets makes the room, and onDraw, which runs before the item views are drawn, calls
 * drawDividers to paint the drawable once for each attached child.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

public class FeedDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int  dividerHeight;

    /**
     * The drawable is loaded once here and reused for every child in each pass; dividerHeight is
     * in pixels because it goes straight into the offset rect.
     */
    public FeedDividerDecoration(Context context, int dividerHeight) {
        this.dividerHeight = dividerHeight;
        divider = context.getResources().getDrawable(R.drawable.divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight);
    }

    public void drawDividers(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Bounds span the child's left and right edges and the parent's padded top and bottom.
            divider.setBounds(child.getLeft(), top, child.getRight(), bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        drawDividers(canvas, parent);
    }
}
