/*
 * Wraps another drawable and forwards drawing, alpha, color filter and opacity to it, resizing it
 * on each bounds change by one uniform scale so it covers the bounds with any overflow centered.
 */
package ru.ok.streamer.ui.groups;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FitCenterDrawable extends Drawable {

	private final Drawable drawable;

	public FitCenterDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public void draw(Canvas canvas) {
		drawable.draw(canvas);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public void setAlpha(int i) {
		drawable.setAlpha(i);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		drawable.setColorFilter(colorFilter);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		float dx;
		float dy;
		float scale;

		int dw = bounds.width();
		int dh = bounds.height();

		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();

		// Cross-multiplied aspect check: true when the inner drawable is relatively wider, so
		// height is matched and width overflows. Example: bounds 200x100, intrinsic 100x100 gives
		// 10000 vs 20000, so the else branch scales by 2 and dy = (100 - 200) * 0.5 = -50.
		if (intrinsicWidth * dh > dw * intrinsicHeight) {
			scale = (float) dh / (float) intrinsicHeight;
			dx = (dw - intrinsicWidth * scale) * 0.5f;
			dy = 0;
		} else {
			scale = (float) dw / (float) intrinsicWidth;
			dx = 0;
			dy = (dh - intrinsicHeight * scale) * 0.5f;
		}

		// Offsets are truncated to ints and measured from 0 rather than from bounds.left/top.
		int left = (int) dx;
		int top = (int) dy;
		int right = (int) (left + (intrinsicWidth * scale));
		int bottom = (int) (top + (intrinsicHeight * scale));
		drawable.setBounds(left, top, right, bottom);
	}
}
