/*
 * Reads the screen orientation from the configuration and the status and navigation bar heights
 * from the platform's own dimen resources, looked up by name. In landscape the landscape
 * navigation bar dimension is read instead.
 */
package ru.ok.android.emoji.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen orientation and system bar sizes.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, including undefined or square, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight(Activity activity) {
        return systemDimension(activity.getResources(), "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        return systemDimension(res, isPortrait(activity) ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    /** A dimension of the platform's own resources, 0 where the platform has none. */
    private static int systemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 for an unknown name, which is why only a positive id is resolved
        // to pixels.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
