/*
 * Reads a view's bottom stable inset through reflection on hidden framework fields, returning 0
 * when that cannot be done.
 */
package ru.ok.android.emoji;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

public final class ViewInsetsHelper {
    private static final String TAG = "f";

    public static int getStableInsetsBottom(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
                attachInfoField.setAccessible(true);
                Object attachInfo = attachInfoField.get(view);
                // The attach info is null while the view is not attached to a window, and the
                // method then returns 0.
                if (attachInfo != null) {
                    Field stableInsetsField = attachInfo.getClass().getDeclaredField("mStableInsets");
                    stableInsetsField.setAccessible(true);
                    Rect stableInsets = (Rect) stableInsetsField.get(attachInfo);
                    return stableInsets.bottom;
                }
            } catch (Exception e) {
                // Any reflection failure is logged and falls through to 0, as do a null view and
                // releases before Lollipop.
                Log.e(TAG, "Failed to get insets", e);
            }
        }
        return 0;
    }
}
