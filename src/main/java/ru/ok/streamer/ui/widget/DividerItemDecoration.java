/*
 * Draws a thin horizontal divider above every RecyclerView item except the first. getItemOffsets
 * opens a gap of one divider height at the top of each such item. onDrawOver then paints a line
 * into that gap for each attached child, using the same position test so that gap and line stay in
 * step.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * One dp in pixels, used both as the gap size and as the stroke width; at density 3 it is 3px.
     */
    private final float dividerHeight;
    /**
     * Lines start this many pixels in from the item's left edge: 72dp unless a value is passed in.
     */
    private final int leftOffset;
    private final Paint paint;

    public DividerItemDecoration(Context context) {
        dividerHeight = UiUtils.dpToPx(context, 1);
        leftOffset = (int) UiUtils.dpToPx(context, 72);
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.gray_4));
        paint.setStrokeWidth(dividerHeight);
    }

    public DividerItemDecoration(Context context, int color) {
        dividerHeight = UiUtils.dpToPx(context, 1);
        leftOffset = (int) UiUtils.dpToPx(context, 72);
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(dividerHeight);
    }

    public DividerItemDecoration(Context context, int color, int leftOffset) {
        this.leftOffset = leftOffset;

        dividerHeight = UiUtils.dpToPx(context, 1);
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(dividerHeight);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getChildAdapterPosition(view) > 0) {
            // The compound assignment truncates the float sum to int, so a 2.625px divider opens
            // only a 2px gap.
            outRect.top += dividerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (shouldDrawDivider(parent, view)) {
                drawDivider(c, view);
            }
        }
    }

    void drawDivider(Canvas c, View view) {
        // Centres the stroke half a divider above the top edge and adds translationY so the line
        // moves with animating items; a view with top 300 and a 3px divider gets y = 298.5.
        float dividerY = view.getTop() + view.getTranslationY() - dividerHeight / 2;
        c.drawLine(view.getLeft() + leftOffset, dividerY, view.getRight(), dividerY, paint);
    }

    boolean shouldDrawDivider(RecyclerView parent, View view) {
        return parent.getChildAdapterPosition(view) > 0;
    }

}
