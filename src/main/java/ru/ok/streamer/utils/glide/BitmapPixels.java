package ru.ok.streamer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Pixel access and a software blur for when RenderScript is not available.
 */
public final class BitmapPixels {

    private BitmapPixels() {
    }

    /** The ARGB pixels of the rect of the bitmap, row by row. */
    public static int[] getPixels(Bitmap bitmap, Rect rect) {
        int[] pixels = new int[rect.width() * rect.height()];
        bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        return pixels;
    }

    /**
     * Box-blurs the rect of src (one horizontal and one vertical pass of the given radius) and
     * writes it to the same rect of dst, which may be src itself.
     */
    public static void blur(Bitmap src, int radius, Rect rect, Bitmap dst) {
        int w = rect.width();
        int h = rect.height();
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = getPixels(src, rect);
        if (radius > 0) {
            int[] tmp = new int[pixels.length];
            boxPass(pixels, tmp, w, h, radius, true);
            boxPass(tmp, pixels, w, h, radius, false);
        }
        dst.setPixels(pixels, 0, w, rect.left, rect.top, w, h);
    }

    /** Averages each pixel with its neighbours within radius along rows (or columns). */
    static void boxPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int idx = horizontal ? line * w + i : i * w + line;
                out[idx] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
