/*
 * Glide transformation that center-crops to the target size Glide requests, then rounds the
 * corners with a radius in pixels. getInstance keeps one shared instance with a 4 dp radius.
 * Equality, hash and disk cache key depend only on the radius.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import ru.ok.streamer.ui.UiUtils;

public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RoundedCornersTransformation instance;

    private static final byte[] idBytes = "ru.ok.streamer.utils.glide.CropRoundedTransformation".getBytes(CHARSET);

    private int radius;

    public RoundedCornersTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping happens first, so the corners are rounded on the final size and keep the same
        // radius whatever the source size.
        return TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), outWidth, outHeight, radius);
    }

    public static RoundedCornersTransformation getInstance(Context context) {
        if (instance == null) {
            // Only the first context converts 4 dp to pixels. Later calls reuse that radius.
            instance = new RoundedCornersTransformation(UiUtils.dpToPx(context, 4));
        }
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RoundedCornersTransformation && ((RoundedCornersTransformation) obj).radius == radius;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // Four big-endian bytes of the radius follow the id bytes, so different radii get
        // different disk keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    public int hashCode() {
        // Uses the same formula as BlurTransformation, so equal radii hash alike across both
        // classes. equals still tells them apart through instanceof.
        return 2091133542 + radius * 31;
    }
}
