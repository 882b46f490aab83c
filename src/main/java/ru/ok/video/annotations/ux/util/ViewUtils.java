package ru.ok.video.annotations.ux.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // At 480 dpi the divisor is 3, so 30 px gives 10 dp. dpToPx, by contrast, truncates its
        // result to int.
        float dp = px / (displayMetrics.densityDpi / 160f);
        return dp;
    }

    /**
     * A null view is ignored, and setVisibility is called only when the value differs.
     */
    public static void setVisibilityIfChanged(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * A null or empty array does nothing, and null entries are skipped.
     */
    public static void setVisibilityAll(int visibility, View... views) {
        if (views == null || views.length == 0) {
            return;
        }
        for (int i = 0; i < views.length; i++) {
            setVisibilityIfChanged(views[i], visibility);
        }
    }
}
