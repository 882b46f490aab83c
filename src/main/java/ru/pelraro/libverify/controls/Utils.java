// Written here in place of a missing part of the phone verification library (ru.pelraro.libverify: not served, and
// only pieces of it are in the tree): its screens' keyboard helpers.
package ru.pelraro.libverify.controls;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers of the verification screens.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Focuses the view and shows the keyboard for it; with forced, even if the user closed it.
     */
    public static void showKeyboard(boolean forced, View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, forced ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
