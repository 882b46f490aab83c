/*
 * Glide transformation that center-crops to a fixed width and height set at construction, whatever
 * target size Glide asks for. Equality, hash and disk cache key all derive from that width and
 * height.
 */
package ru.ok.streamer.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class CropTransformation extends BitmapTransformation {

    /**
     * These are the bytes updateDiskCacheKey(MessageDigest) writes into the digest for every instance, before width and height.
     */
    private static final byte[] idBytes = "ru.ok.streamer.utils.glide.CropTransformation".getBytes(CropTransformation.CHARSET);

    private int width;
    private int height;

    public CropTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Uses the constructor's size instead of outWidth and outHeight, so every request gets the
        // same output dimensions.
        return TransformationUtils.centerCrop(pool, toTransform, width, height);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CropTransformation
                && ((CropTransformation) obj).width == width
                && ((CropTransformation) obj).height == height;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // Writes eight bytes: width, then height, each a big-endian int.
        messageDigest.update(ByteBuffer.allocate(8).putInt(width).putInt(height).array());
    }

    @Override
    public int hashCode() {
        // For example, width 100 and height 50 add 31 × (3100 + 50) = 97,650. Equal sizes always
        // give equal hashes.
        return 1676657081 + 31 * (31 * width + height);
    }
}
