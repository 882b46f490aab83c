/*
 * Sizes and places a FrameLayout in a CoordinatorLayout so that it fills the space below an
 * AppBarLayout. When the app bar's bottom edge moves, the new edge is stored in lastBottom. The
 * child's next measure and layout passes then use it: the child's height shrinks by that amount
 * and its top starts there.
 */
package ru.ok.streamer.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public final class MapBehavior extends CoordinatorLayout.Behavior<FrameLayout> {

    /**
     * Bottom edge of the app bar as last seen. Until a change is seen it is 0, and the child
     * covers the parent from its top.
     */
    private int lastBottom;

    public MapBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FrameLayout child, View dependency) {
        return isAppBarView(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FrameLayout child, View dependency) {
        return updateOffset(parent, child, dependency);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, FrameLayout child, int layoutDirection) {
        return layoutChildWithOffset(parent, child, layoutDirection);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, FrameLayout child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return measureChildWithOffset(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    /**
     * Only records the edge and returns true when it moved, so an unchanged edge is reported as no
     * change to the child.
     */
    public boolean updateOffset(CoordinatorLayout parent, FrameLayout child, View dependency) {
        final int dependencyBottom = dependency.getBottom();
        if (dependencyBottom == lastBottom) {
            return false;
        }
        lastBottom = dependencyBottom;
        return true;
    }

    public boolean isAppBarView(CoordinatorLayout parent, FrameLayout child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    /**
     * Both dimensions are forced to EXACTLY. For example, a parent 1920 px tall with the bar
     * ending at 400 gives the child 1520 px.
     */
    public boolean measureChildWithOffset(CoordinatorLayout parent, FrameLayout child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        int width = View.MeasureSpec.getSize(parentWidthMeasureSpec);
        int height = View.MeasureSpec.getSize(parentHeightMeasureSpec);
        height -= lastBottom;
        child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return true;
    }

    public boolean layoutChildWithOffset(CoordinatorLayout parent, FrameLayout child, int layoutDirection) {
        child.layout(0, lastBottom, parent.getWidth(), parent.getHeight());
        return true;
    }

}
