package ru.ok.streamer.ui;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Pixel sizes from the display's metrics.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return UiUtils.dpToPx(context, dp);
    }

    /**
     * The size in pixels to request a full-screen background image at: the longer side of the
     * display, so the image covers the screen in either orientation.
     */
    public static int getBackgroundSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
