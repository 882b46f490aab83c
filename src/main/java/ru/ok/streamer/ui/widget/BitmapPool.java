/*
 * Recycles bitmaps of one size: setSize fixes the dimensions, acquire hands back the most recently
 * released bitmap or creates a new ARGB_8888 one, and release keeps only bitmaps matching the
 * current size.
 */
package ru.ok.streamer.ui.widget;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapPool {

    private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    private int width;
    private int height;

    public void setSize(int newWidth, int newHeight) {
        if (width != newWidth || height != newHeight) {
            width = newWidth;
            height = newHeight;
            // Changing the size drops every pooled bitmap, so acquire never returns one with the
            // old dimensions.
            bitmaps.clear();
        }
    }

    public Bitmap acquire() {
        if (bitmaps.isEmpty()) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            return bitmaps.remove(bitmaps.size() - 1);
        }
    }

    public void release(Bitmap bitmap) {
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            bitmaps.add(bitmap);
        }
    }
}
