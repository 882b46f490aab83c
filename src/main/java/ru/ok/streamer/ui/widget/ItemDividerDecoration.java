/*
 * Draws a thin horizontal divider above every RecyclerView item except the one at adapter position
 * 0, and reserves that same height as extra top offset so the line sits in a gap instead of over
 * content. Each line starts an inset from the item's left edge and runs to its right edge.
 * getItemOffsets and onDraw apply the same position test, so space is only reserved where a line
 * is drawn.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import resources.common.R;

import ru.ok.streamer.ui.DisplayUtils;

public final class ItemDividerDecoration extends RecyclerView.ItemDecoration {

	private final float dividerHeight;
	private final Paint paint;
	private final int dividerInset;

	public ItemDividerDecoration(Context context) {
		dividerHeight = DisplayUtils.dpToPx(context, 1);
		// The 72dp default inset is converted to pixels and truncated to int.
		dividerInset = (int) DisplayUtils.dpToPx(context, 72);
		paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.color_feed_dividers));
		paint.setStrokeWidth(dividerHeight);
	}

	public ItemDividerDecoration(Context context, int dividerColor) {
		dividerHeight = DisplayUtils.dpToPx(context, 1);
		dividerInset = (int) DisplayUtils.dpToPx(context, 72);
		paint = new Paint();
		paint.setColor(dividerColor);
		paint.setStrokeWidth(dividerHeight);
	}

	public ItemDividerDecoration(Context context, int dividerColor, int dividerInset) {
		// This inset is used as raw pixels, with no dp conversion.
		this.dividerInset = dividerInset;
		dividerHeight = DisplayUtils.dpToPx(context, 1);
		paint = new Paint();
		paint.setColor(dividerColor);
		paint.setStrokeWidth(dividerHeight);
	}

	void drawDivider(Canvas canvas, View view) {
		// The line is centred half a stroke above the item's top, inside the reserved gap, and
		// adds translationY so it follows items while they animate.
		canvas.drawLine(view.getLeft() + dividerInset, view.getTop() + view.getTranslationY() - dividerHeight / 2, view.getRight(), view.getTop() + view.getTranslationY() - dividerHeight / 2, paint);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			if (isNotFirstItem(parent, view)) {
				drawDivider(c, view);
			}
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Views with no adapter position report a negative value, so they get no extra space.
		if (parent.getChildAdapterPosition(view) > 0) {
			// Compound assignment truncates the float: at density 2.625 a 1dp height adds 2
			// pixels, not 2.625.
			outRect.top += dividerHeight;
		}
	}

	boolean isNotFirstItem(RecyclerView parent, View view) {
		return parent.getChildAdapterPosition(view) > 0;
	}

}
