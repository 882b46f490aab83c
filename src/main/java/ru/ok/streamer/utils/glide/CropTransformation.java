package ru.ok.streamer.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.d.a.aa;

import java.security.MessageDigest;

public class CropTransformation extends com.bumptech.glide.load.d.a.f_2 {

    /**
     * These are the bytes a(MessageDigest) writes into the digest for every instance.
     */
    private static final byte[] idBytes = "ru.ok.streamer.utils.glide.CropTransformation".getBytes(CropTransformation.a);

    private int width;
    private int height;

    public CropTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Uses the width and height given to the constructor and ignores outWidth and outHeight.
     */
    @Override
    protected Bitmap a(com.bumptech.glide.load.b.a.e_2 pool, Bitmap toTransform, int outWidth, int outHeight) {
        return aa.a(pool, toTransform, width, height);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CropTransformation;
    }

    @Override
    public void a(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }

    @Override
    public int hashCode() {
        return 1676657081;
    }
}
