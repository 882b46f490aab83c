/*
 * Glide transformation that copies the source into a pooled ARGB_8888 bitmap of the same size and
 * blurs that copy in place. It tries RenderScriptBlur first and falls back to BitmapPixels.blur. A
 * RenderScript failure turns the shared static flag off for all later calls. Equality, hash and
 * disk cache key depend only on the radius, so Glide reuses cached results for equal radii.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.renderscript.RSRuntimeException;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class BlurTransformation extends BitmapTransformation {

    private static final byte[] idBytes = "ru.ok.streamer.utils.glide.BlurTransformation".getBytes(BlurTransformation.CHARSET);

    /**
     * This volatile flag is shared by all instances and threads. It starts true on Lollipop and
     * later, and the first RSRuntimeException sets it false for the rest of the process.
     */
    private static volatile boolean renderScriptSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private final int radius;
    private final Context context;

    public BlurTransformation(Context context, int radius) {
        // The application context is stored, so the instance keeps no reference to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The output keeps the source size, and outWidth and outHeight are not used. Drawing with
        // bitmap filtering into ARGB_8888 converts whatever config the source had.
        Bitmap inPlaceBitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inPlaceBitmap);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toTransform, 0, 0, paint);
        blur(context, inPlaceBitmap, radius);
        return inPlaceBitmap;
    }

    /**
     * The radius must be within 0 to 25, otherwise an IllegalArgumentException is thrown before
     * any pixel is touched. The bitmap is modified in place.
     */
    public static void blur(Context context, Bitmap bitmap, int radius) {
        if (radius > 25 || radius < 0) {
            throw new IllegalArgumentException("radius > 25 || radius < 0 : " + radius);
        }
        boolean processed = false;
        if (renderScriptSupported) {
            try {
                RenderScriptBlur.blur(context, bitmap, radius);
                processed = true;
            } catch (RSRuntimeException ignored) {
                // The blur is not retried with RenderScript, and the fallback below handles this
                // call.
                renderScriptSupported = false;
            }
        }
        if (!processed) {
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The rect covers the whole bitmap, and the same bitmap serves as source and
            // destination.
            BitmapPixels.blur(bitmap, radius, rect, bitmap);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlurTransformation && ((BlurTransformation) obj).radius == radius;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // Four big-endian bytes of the radius follow the class id, so different radii get
        // different disk keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    public int hashCode() {
        // Equal radii give equal hashes, which keeps this consistent with equals.
        return 2091133542 + radius * 31;
    }
}
