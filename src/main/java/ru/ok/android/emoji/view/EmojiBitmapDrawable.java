/*
 * Draws one region of a bitmap, such as a single emoji cut from a sheet, scaled to fill the
 * drawable's bounds. Each constructor derives the bounds from the source rectangle. The setBounds
 * override keeps width and height in fields that back the intrinsic size. A bitmap can be supplied
 * later through setBitmap, and draw does nothing until one is present.
 */
package ru.ok.android.emoji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.emoji.drawable.SmileUtils;

public final class EmojiBitmapDrawable extends Drawable {
    /**
     * Static, so one Paint is shared by every instance: alpha or a color filter set on any
     * drawable changes how all of them draw.
     */
    private static Paint paint = new Paint(3);
    private int width;
    private int height;

    private Bitmap bitmap;

    private final Rect srcRect;

    /**
     * Bounds are the source rectangle scaled by size times the display density factor, with
     * fractions truncated. For example, a 64x64 source with size 0.5 and factor 2 gives 64x64
     * bounds.
     */
    public EmojiBitmapDrawable(Context context, Bitmap bitmap, Rect srcRect, float size) {
        this.bitmap = bitmap;
        this.srcRect = srcRect;
        float densityScale = size * SmileUtils.getDensityScale(context.getResources().getDisplayMetrics());
        setBounds(0, 0, (int) (((float) srcRect.width()) * densityScale), (int) (((float) srcRect.height()) * densityScale));
    }

    /**
     * Sets a bitmap only once: the call is ignored while a bitmap is already held or when the
     * argument is null.
     */
    public void setBitmap(Bitmap bitmap2) {
        if (this.bitmap != null) {
            return;
        }
        if (bitmap2 != null) {
            this.bitmap = bitmap2;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.bitmap != null) {
            Rect dstRect = getBounds();
            canvas.drawBitmap(this.bitmap, this.srcRect, dstRect, paint);
        }
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        this.width = right - left;
        this.height = bottom - top;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * Width keeps the source aspect ratio at the given height. For example, a 60x40 source with
     * height 20 gives width 60*20/40 = 30.
     */
    public EmojiBitmapDrawable(Bitmap bitmap2, Rect srcRect2, int height2) {
        this.bitmap = bitmap2;
        this.srcRect = srcRect2;
        setBounds(0, 0, (int) (((float) (srcRect2.width() * height2)) / srcRect2.height()), height2);
    }
}
