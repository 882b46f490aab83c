/*
 * Draws a 1 dp horizontal line above every list item except the one at adapter position 0,
 * starting a left inset in from the item's left edge. getItemOffsets reserves the line's height
 * above those items. onDrawOver then paints the line centred in that gap, after the children have
 * drawn, so it sits on top of them.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import common.ui.R;
import ru.ok.streamer.ui.UiUtils;

/**
 * Adds divider drawing to RecyclerView list items.
 */
public final class DividerDecoration extends RecyclerView.ItemDecoration {

    private final float dividerHeight;
    private final int leftInset;
    private final Paint paint;

    public DividerDecoration(Context context) {
        dividerHeight = UiUtils.dpToPx(context, 1);
        leftInset = (int) UiUtils.dpToPx(context, 72);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.divider));
        paint.setStrokeWidth(dividerHeight);
    }

    public DividerDecoration(Context context, int dividerColor) {
        dividerHeight = UiUtils.dpToPx(context, 1);
        leftInset = (int) UiUtils.dpToPx(context, 72);
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStrokeWidth(dividerHeight);
    }

    /**
     * This constructor takes the inset in pixels as given, unlike the 72 dp that the other
     * constructors convert.
     */
    public DividerDecoration(Context context, int dividerColor, final int leftInset) {
        this.leftInset = leftInset;
        dividerHeight = UiUtils.dpToPx(context, 1);
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStrokeWidth(dividerHeight);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) > 0) {
            // Rect offsets are ints, so the compound assignment truncates the float height.
            // Position 0 gets no gap, and neither does a view with no adapter position (-1).
            outRect.top += dividerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (shouldDrawDivider(parent, view)) {
                drawDivider(c, view);
            }
        }
    }

    boolean shouldDrawDivider(RecyclerView parent, View view) {
        return parent.getChildAdapterPosition(view) > 0;
    }

    void drawDivider(Canvas c, View view) {
        // The line is centred in the reserved gap and follows translationY, so the divider moves
        // with animated items.
        float y = view.getTop() + view.getTranslationY() - dividerHeight / 2;
        c.drawLine(view.getLeft() + leftInset, y, view.getRight(), y, paint);
    }

}
