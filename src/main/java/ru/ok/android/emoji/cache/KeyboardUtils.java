/*
 * Shows and hides the soft keyboard and sets an activity's keyboard mode. Showing and the
 * activity-based hide pass through to UiUtils, while the token-based hide asks the
 * InputMethodManager directly.
 */
package ru.ok.android.emoji.cache;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ru.ok.streamer.ui.UiUtils;

/**
 * Soft keyboard helpers.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void showKeyboard(View view) {
        UiUtils.showKeyboard(view);
    }

    /** @return true if the keyboard was shown and is being hidden */
    public static boolean hideKeyboard(Activity activity) {
        return UiUtils.hideKeyboard(activity);
    }

    public static boolean hideKeyboard(Context context, IBinder windowToken) {
        // Both token-based names lead to the one implementation below.
        return hideKeyboardForToken(context, windowToken);
    }

    public static boolean hideKeyboardForToken(Context context, IBinder windowToken) {
        // Without a context or a window token there is no window to hide the keyboard from, so
        // false is reported.
        if (context == null || windowToken == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was opened; the result is true only when it was
        // shown and is now being hidden.
        return imm != null && imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /** The activity's window resizes for the keyboard, which starts hidden. */
    public static void attach(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
