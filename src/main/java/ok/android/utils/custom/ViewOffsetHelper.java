package ok.android.utils.custom;

import android.os.Build;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

/**
 * Remembers where a view was laid out and the offset wanted from there, and shifts the view so it
 * sits at the layout position plus the offset.
 */
class ViewOffsetHelper {
    private final View view;

    private int layoutTop;
    private int layoutLeft;
    private int offsetTop;
    private int offsetLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    private void updateOffsets() {
        // The value passed is the wanted offset minus the offset already applied. For example,
        // layoutTop 100, current top 110 and offsetTop 30 give 20.
        ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view, offsetLeft
                - (view.getLeft() - layoutLeft));

        // Manually invalidate the view and parent to make sure we get drawn pre-M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tickleInvalidationFlag(view);
            final ViewParent parent = view.getParent();
            if (parent instanceof View) {
                tickleInvalidationFlag((View) parent);
            }
        }
    }

    /**
     * Call this view when the view is laid out. This will capture the layout parameters of the
     * view. Make sure to call this before calling either {@link #setTopOffset(int)} or
     * {@link #setLeftOffset(int)}.
     */
    public void onViewLayout() {
        // Now grab the intended top
        layoutTop = view.getTop();
        // Right after this capture getTop() equals layoutTop, so updateOffsets() applies the full
        // stored offset again.
        layoutLeft = view.getLeft();

        // And offset it as needed
        updateOffsets();
    }

    private static void tickleInvalidationFlag(View view) {
        // Sets y+1 then y, so the end value equals the start. The change only serves to trigger
        // the invalidation described in updateOffsets().
        final float y = ViewCompat.getTranslationY(view);
        ViewCompat.setTranslationY(view, y + 1);
        ViewCompat.setTranslationY(view, y);
    }

    /**
     * Set the top and bottom offset for this {@link ViewOffsetHelper}'s view.
     *
     * @param offset the offset in px.
     * @return true if the offset has changed
     */
    public boolean setTopOffset(int offset) {
        // An unchanged offset returns false without touching the view, so repeated calls are
        // cheap.
        if (offsetTop != offset) {
            offsetTop = offset;
            updateOffsets();
            return true;
        }
        return false;
    }

    /**
     * Set the left and right offset for this {@link ViewOffsetHelper}'s view.
     *
     * @param offset the offset in px.
     * @return true if the offset has changed
     */
    public boolean setLeftOffset(int offset) {
        if (offsetLeft != offset) {
            offsetLeft = offset;
            updateOffsets();
            return true;
        }
        return false;
    }

}
