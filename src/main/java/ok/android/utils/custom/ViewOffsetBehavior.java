/*
 * Lets the parent lay out a CoordinatorLayout child as usual, then shifts it by offsets kept in a
 * ViewOffsetHelper, so the offsets survive each new layout pass; any pending offsets are handed to
 * the helper once and then cleared.
 */
package ok.android.utils.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private ViewOffsetHelper offsetHelper;
    private int pendingTopOffset = 0;
    private int pendingLeftOffset = 0;

    public ViewOffsetBehavior() {
    }

    public ViewOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // First let the parent lay it out
        parent.onLayoutChild(child, layoutDirection);
        // Lazily create a ViewOffsetHelper for this child
        if (offsetHelper == null) {
            // There is one helper per behavior, bound to the first child laid out.
            offsetHelper = new ViewOffsetHelper(child);
        }
        // Records the new layout position first, since the helper measures its offsets from it.
        offsetHelper.onViewLayout();
        // Make sure we reset any pending offsets
        if (pendingTopOffset != 0) {
            offsetHelper.setTopOffset(pendingTopOffset);
            pendingTopOffset = 0;
        }

        if (pendingLeftOffset != 0) {
            offsetHelper.setLeftOffset(pendingLeftOffset);
            pendingLeftOffset = 0;
        }
        // Returning true tells CoordinatorLayout that the behavior has laid out the child itself.
        return true;
    }
}
