package ru.ok.android.emoji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.ok.android.emoji.span.EmojiMetrics;

/**
 * One emoji: a cell (region) of a sprite page bitmap. The bitmap may arrive later (setBitmap);
 * until then nothing is drawn, but the drawable keeps its size so text does not reflow.
 */
public final class EmojiDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect region;
    private final int size;
    private Bitmap bitmap;

    /** Sized from the default emoji size times the additional scale. */
    public EmojiDrawable(Context context, Bitmap bitmap, Rect region, float additionalScale) {
        this(bitmap, region, Math.round(EmojiMetrics.getPixelSize(context) * additionalScale));
    }

    /** Sized to the given px. */
    public EmojiDrawable(Bitmap bitmap, Rect region, int size) {
        this.bitmap = bitmap;
        this.region = region;
        this.size = size;
        setBounds(0, 0, size, size);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, region, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
