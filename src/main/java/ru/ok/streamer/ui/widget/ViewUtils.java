package ru.ok.streamer.ui.widget;

import android.view.View;

public final class ViewUtils {
    /**
     * Sets view visibility state if view isn't null
     * @return true if view isn't null, false otherwise
     */
    public static boolean setVisibilityIfPresent(View view, int visibility) {
        // A null view is skipped, and the result tells the caller whether the view was there.
        boolean present = view != null;
        if (present) {
            view.setVisibility(visibility);
        }
        return present;
    }
}
