/*
 * Small Android helpers that convert between dp and pixels from the display metrics, read the
 * screen width, hide the soft keyboard and change view visibility only when it differs.
 * setVisibilityAll passes each view to setVisibilityIfChanged in turn, so null entries in the
 * array are skipped.
 */
package ru.ok.video.annotations.ux.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates toward zero, so 1.5 dp at density 1.5 (2.25 px) becomes 2.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static int dpToPxInt(Context context, float dp) {
        // Returns exactly what dpToPx returns: truncated, not rounded.
        return dpToPx(context, dp);
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Hides the soft keyboard shown for the view's window; a null view is ignored.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // densityDpi divided by 160 gives the scale factor, so at 320 dpi a value of 100 px
        // becomes 50 dp.
        float dp = px / (displayMetrics.densityDpi / 160f);
        return dp;
    }

    public static void setVisibilityIfChanged(View view, int visibility) {
        if (view == null) {
            return;
        }
        // The view is left untouched when it already has the requested visibility.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisibilityAll(int visibility, View... views) {
        // A null or empty array does nothing, and a null item inside the array is ignored by
        // setVisibilityIfChanged.
        if (views == null || views.length == 0) {
            return;
        }
        for (int i = 0; i < views.length; i++) {
            setVisibilityIfChanged(views[i], visibility);
        }
    }
}
