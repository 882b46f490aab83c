/*
 * Wraps another drawable and forwards drawing, alpha, color filter and opacity to it unchanged,
 * adding only center-crop placement. Whenever this drawable's bounds change, it scales the wrapped
 * drawable uniformly by its intrinsic size until it covers the bounds completely, then centers it,
 * so the overflowing side gets negative or outside offsets and is clipped by the canvas.
 */
package ru.ok.streamer.ui.groups;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CenterCropDrawable extends Drawable {
    private final Drawable wrappedDrawable;

    public CenterCropDrawable(Drawable drawable) {
        this.wrappedDrawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        wrappedDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        wrappedDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        wrappedDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return wrappedDrawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int width = bounds.width();
        int height = bounds.height();
        int drawableWidth = wrappedDrawable.getIntrinsicWidth();
        int drawableHeight = wrappedDrawable.getIntrinsicHeight();

        int left, top, right, bottom;
        float c;
        // The cross-multiplied comparison asks whether the drawable is wider in aspect than the
        // bounds, so height is matched and width overflows; e.g. bounds 100x100 with intrinsic
        // 200x100 gives c = 1, left = -50, right = 150, bottom = 100.
        if (drawableWidth * height > width * drawableHeight) {
            c = height / (float) drawableHeight;
            top = 0;
            left = (int) ((width - drawableWidth * c) * 0.5f);
        } else {
            c = width / (float) drawableWidth;
            top = (int) ((height - drawableHeight * c) * 0.5f);
            left = 0;
        }
        right = (int) (left + drawableWidth * c);
        bottom = (int) (top + drawableHeight * c);
        wrappedDrawable.setBounds(left, top, right, bottom);
    }
}
