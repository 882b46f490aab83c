/*
 * Tracks whether a vertical drag has carried on past the list's top or bottom edge by more than a
 * third of the view's height, and reports this through isToggled(). It also blocks parent
 * interception for mostly vertical moves. When this view receives an event exactly once, a caller
 * comparing isToggled() before and after that dispatch sees a change on an ordinary event and no
 * change when the edge-drag condition held.
 */
package ru.ok.streamer.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

class CommentsRecyclerView extends RecyclerView {
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float startY = 0.0f;
    private boolean toggled = false;
    private float swipeThreshold;
    private boolean scrollDirection;

    public CommentsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean tapGesture;
        boolean isScrollUp;
        boolean isScrollDown;
        // Flipped on every event; flipped back when a drag past an edge exceeds the threshold
        toggled = !toggled;
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            lastY = 0.0f;
            lastX = 0.0f;
            startY = event.getY();
            // Records whether the list was at either edge when the touch began.
            scrollDirection = !canScrollVertically(1) || !canScrollVertically(-1);
            return super.dispatchTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        // Example: dx 10 and dy 8 give a ratio of 1.25, below 2, so the move counts as a tap and
        // the parent is blocked.
        if ((lastX == 0.0f && lastY == 0.0f) || (y != lastY && Math.abs(x - lastX) / Math.abs(y - lastY) < 2.0f)) {
            tapGesture = true;
        } else {
            tapGesture = false;
        }
        isScrollDown = !canScrollVertically(1);
        isScrollUp = !canScrollVertically(-1);
        // When the at-edge state changes mid-gesture, the drag distance is measured again from the
        // current y.
        if (scrollDirection != (isScrollDown || isScrollUp)) {
            startY = y;
            scrollDirection = !scrollDirection;
        }
        // Example: height 900 gives a threshold of 300; at the bottom edge, an upward finger move
        // of more than 300 pixels from startY flips toggled back.
        if (Math.abs(startY - y) > swipeThreshold && ((isScrollDown && lastY > y) || (isScrollUp && lastY < y))) {
            toggled = !toggled;
        }
        getParent().requestDisallowInterceptTouchEvent(tapGesture);
        lastX = x;
        lastY = y;
        return super.dispatchTouchEvent(event);
    }

    boolean isToggled() {
        return this.toggled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division happens before the cast, so a height of 1000 gives 333; the threshold
        // is 0 until the first size change.
        swipeThreshold = (float) (getHeight() / 3);
    }
}
