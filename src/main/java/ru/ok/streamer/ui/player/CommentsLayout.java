/*
 * Wraps the comments list and decides, for each touch event, whether its parent may intercept the
 * gesture. It compares horizontal with vertical movement between consecutive events, and it checks
 * whether CommentsRecyclerView.isToggled() changed while the event was dispatched to its children.
 * setCommentsRecyclerView must be called before any touch arrives, because every event reads that
 * view. setType picks which horizontal direction is released to the parent.
 */
package ru.ok.streamer.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class CommentsLayout extends FrameLayout {
    private CommentsRecyclerView commentsRecyclerView;
    private boolean wasRecyclerToggled = false;
    /**
     * With type 0 the parent is released for moves with slope at most -2; with any other type, for
     * slope at least 2.
     */
    private int type = 1;
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float slope = 0.0f;

    public CommentsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down and cancel reset lastX and lastY to zero, which marks the next move as the first of
        // a gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_CANCEL) {
            boolean dispatchTouch = super.dispatchTouchEvent(event);
            // A toggle change during this dispatch blocks the parent from intercepting.
            if (wasRecyclerToggled != commentsRecyclerView.isToggled()) {
                getParent().requestDisallowInterceptTouchEvent(true);
                wasRecyclerToggled = commentsRecyclerView.isToggled();
            }
            lastY = 0.0f;
            lastX = 0.0f;
            return dispatchTouch;
        }
        float x = event.getX();
        float y = event.getY();
        boolean disallow = false;
        boolean tapGesture = false;
        // The first event after a reset counts as a tap and blocks the parent.
        if (lastX == 0.0f && lastY == 0.0f) {
            disallow = true;
            tapGesture = true;
        } else if (y != lastY) {
            // Horizontal movement per unit of vertical movement since the last event
            slope = (x - lastX) / Math.abs(y - lastY);
            // Example: x rising by 30 while y changes by 10 gives slope 3, so tapGesture is true;
            // type 1 sets disallow false, type 0 sets it true.
            tapGesture = Math.abs(slope) > 1.0f;
            if (type == 0) {
                if (slope <= -2.0f) {
                    disallow = false;
                } else {
                    disallow = true;
                }
            } else if (slope >= 2.0f) {
                disallow = false;
            } else {
                disallow = true;
            }

        } else {
            // A move with no vertical change blocks, but tapGesture stays false.
            disallow = true;
        }
        boolean result = super.dispatchTouchEvent(event);
        // With the toggle unchanged, the parent is blocked only when both flags hold; with it
        // changed, disallow alone decides.
        if (wasRecyclerToggled == commentsRecyclerView.isToggled()) {
            ViewParent parent = getParent();
            boolean z = disallow && tapGesture;
            parent.requestDisallowInterceptTouchEvent(z);
        } else {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
        wasRecyclerToggled = commentsRecyclerView.isToggled();
        lastX = x;
        lastY = y;
        return result;
    }

    void setCommentsRecyclerView(RecyclerView recyclerView) {
        commentsRecyclerView = (CommentsRecyclerView) recyclerView;
    }
}
