package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.d.a.aa;

import java.security.MessageDigest;

import ru.ok.streamer.ui.UiUtils;

/**
 * The radius is in pixels; getInstance converts 4 dp before passing it in.
 */
public class RoundedCornersTransformation extends com.bumptech.glide.load.d.a.f_2 {

    private static RoundedCornersTransformation instance;

    private static final byte[] idBytes = "ru.ok.streamer.utils.glide.CropRoundedTransformation".getBytes(RoundedCornersTransformation.a);

    private int radius;

    public RoundedCornersTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap a(com.bumptech.glide.load.b.a.e_2 pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The inner call runs first with the target size. Its result, together with radius, goes
        // to the outer call.
        return aa.a(pool, aa.a(pool, toTransform, outWidth, outHeight), outWidth, outHeight, radius);
    }

    /**
     * The radius is computed once from the first caller's context and reused by every later
     * caller.
     */
    public static RoundedCornersTransformation getInstance(Context context) {
        if (instance == null) {
            instance = new RoundedCornersTransformation(UiUtils.dpToPx(context, 4));
        }
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RoundedCornersTransformation;
    }

    @Override
    public void a(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }

    @Override
    public int hashCode() {
        return 2091133542;
    }
}
