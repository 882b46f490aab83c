/*
 * Draws a thin horizontal line above each RecyclerView item except the one at adapter position 0,
 * and reserves room for it. getItemOffsets and shouldDrawDivider use the same "position > 0" test,
 * so the line drawn in onDraw falls into the gap that getItemOffsets opened. The line is one dp
 * thick, starts leftInset pixels right of the child's left edge (72 dp unless given), and runs to
 * the child's right edge.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.res.Colors;

import ru.ok.streamer.ui.UiUtils;

public final class ColorDividerDecoration extends RecyclerView.ItemDecoration {

    private final float dividerHeight;
    private final Paint paint;
    private final int leftInset;

    public ColorDividerDecoration(Context context) {
        dividerHeight = UiUtils.dpToPx(context, 1);
        leftInset = (int) UiUtils.dpToPx(context, 72);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(Colors.color_feed_dividers));
        paint.setStrokeWidth(dividerHeight);
    }

    public ColorDividerDecoration(Context context, int dividerColor) {
        dividerHeight = UiUtils.dpToPx(context, 1);
        leftInset = (int) UiUtils.dpToPx(context, 72);
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStrokeWidth(dividerHeight);
    }

    /**
     * Unlike the other constructors, leftInset here is used as raw pixels and is not converted
     * from dp.
     */
    public ColorDividerDecoration(Context context, int dividerColor, int leftInset) {
        this.leftInset = leftInset;
        dividerHeight = UiUtils.dpToPx(context, 1);
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStrokeWidth(dividerHeight);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) > 0) {
            // outRect.top is an int, so the compound add truncates: with 1 dp = 2.625 px, top
            // grows by 2.
            outRect.top += dividerHeight;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        View child;
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            child = parent.getChildAt(i);
            // Views with no adapter position (-1, such as items being removed) fail the test and
            // get no line.
            if (shouldDrawDivider(parent, child)) {
                drawDivider(c, child);
            }
        }
    }

    void drawDivider(Canvas c, View view) {
        // Centres the stroke in the gap above the view; adding translationY keeps it with the view
        // during item animations. Example: top 100, no translation, height 3 gives y 98.5, so the
        // stroke covers 97 to 100.
        float y = view.getTop() + view.getTranslationY() - dividerHeight/2f;
        c.drawLine(view.getLeft() + leftInset, y, view.getRight(), y, paint);
    }

    boolean shouldDrawDivider(RecyclerView parent, View view) {
        return parent.getChildAdapterPosition(view) > 0;
    }
}
