/*
 * Center-crops the image to the output size, paints it through a shader into a rounded rect on a
 * pooled bitmap, then strokes the border. equals, hashCode and updateDiskCacheKey all use the same
 * four fields, so Glide treats instances with equal settings as the same transformation when
 * caching.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Crops the image to the target size, rounds its corners by radius (px), insets it by margin and
 * strokes a border of borderWidth px in borderColor (no border when borderWidth is 0).
 */
public class AnnotationTransformation extends BitmapTransformation {
    /**
     * Prefix of the disk cache key and seed of the hash code.
     */
    private static final String ID = "ru.ok.streamer.utils.glide.AnnotationTransformation";

    private final int radius;
    private final int margin;
    private final int borderColor;
    private final int borderWidth;

    public AnnotationTransformation(Context context, int radius, int margin, int borderColor, int borderWidth) {
        this.radius = radius;
        this.margin = margin;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // After the crop, the source is exactly outWidth by outHeight, so the shader below lines
        // up with the canvas pixel for pixel.
        Bitmap source = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        // The shader is not shifted, so the margin trims the picture's edges instead of scaling
        // it: with outWidth 100 and margin 4, the image shows from x 4 to 96 and the rest stays
        // transparent.
        RectF rect = new RectF(margin, margin, outWidth - margin, outHeight - margin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            // A stroke is centred on its path, so insetting by half the width keeps the border
            // inside rect: width 4 puts the path at 6 and paints 4 to 8.
            float half = borderWidth / 2f;
            rect.inset(half, half);
            canvas.drawRoundRect(rect, radius, radius, border);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AnnotationTransformation)) return false;
        AnnotationTransformation other = (AnnotationTransformation) obj;
        return radius == other.radius && margin == other.margin
                && borderColor == other.borderColor && borderWidth == other.borderWidth;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by using the same four fields, folded over 31.
        return ID.hashCode() + 31 * (radius + 31 * (margin + 31 * (borderColor + 31 * borderWidth)));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // A change to any of the four values changes the key, so cached results made with other
        // settings are not reused.
        messageDigest.update((ID + radius + "," + margin + "," + borderColor + "," + borderWidth).getBytes(CHARSET));
    }
}
