/*
 * A RecyclerView that, while ignoreChildTouches is on, leaves unconsumed any gesture that starts
 * on empty space outside all of its item views, so Android's touch dispatch can pass it on to
 * other views. ACTION_DOWN runs isTouchInChildren and stores the answer in touchOutsideChildren.
 * Both onInterceptTouchEvent and onTouchEvent then return false for the rest of that gesture.
 */
package ru.ok.streamer.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.streamer.app.pms.PMS;

public class ClickThroughRecycler extends RecyclerView {
    /**
     * Read once per instance from PMS, with a default of true; when it is false, both touch
     * overrides simply defer to RecyclerView.
     */
    public boolean ignoreChildTouches = PMS.getBoolean("comments.ignore.child.touches", true);

    // Set when a gesture starts outside every child; such gestures are not handled here.
    boolean touchOutsideChildren = false;


    public ClickThroughRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!ignoreChildTouches) return super.onInterceptTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOutsideChildren = !isTouchInChildren(e);
        }
        // Intercepting only when the gesture began on a child stops RecyclerView from claiming
        // drags that began on empty space.
        boolean res = !touchOutsideChildren && super.onInterceptTouchEvent(e);
        // Cleared at ACTION_UP so the next gesture starts fresh; each new ACTION_DOWN recomputes
        // the flag in any case.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            touchOutsideChildren = false;
        }
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!ignoreChildTouches) return super.onTouchEvent(e);

        return !touchOutsideChildren && super.onTouchEvent(e);
    }

    /**
     * Checks the touch point against each child's bounds in this view's coordinates, with edges
     * inclusive. With no children it returns false, so the gesture counts as outside. Example: a
     * child spanning left 0 to right 100 matches x = 100 but not x = 100.5.
     */
    boolean isTouchInChildren(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x <= child.getRight() && y >= child.getTop() && y <= child.getBottom()) {
                return true;
            }
        }

        return false;
    }
}
