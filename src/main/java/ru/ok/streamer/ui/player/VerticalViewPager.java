package ru.ok.streamer.ui.player;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pages vertically by swapping the touch axes before the horizontal pager sees them, and by moving
 * each page along Y in the transformer.
 */
public class VerticalViewPager extends ViewPager {

    private boolean enabled = true;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPageTransformer(false, new VerticalPageTransformer());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stores the flag only. While it is false, every touch is refused in both intercept and
        // touch handling.
        this.enabled = enabled;
    }

    /**
     * Swaps the X and Y coordinates of your touch event.
     */
    private MotionEvent swapAxes(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Each axis is scaled to the other's range. On a 1080x1920 view, a touch at (108, 1728)
        // becomes (972, 192).
        float swappedX = (ev.getY() / height) * width;
        float swappedY = (ev.getX() / width) * height;

        ev.setLocation(swappedX, swappedY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (enabled) {
            boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
            // The mapping is its own inverse: (972, 192) maps back to (108, 1728).
            swapAxes(ev); // return touch coordinates to original reference frame for any child views
            return intercepted;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (enabled) {
            return super.onTouchEvent(swapAxes(ev));
        } else {
            return false;
        }
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position <= -1) { // [-Infinity,-1]
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position < 0) { // (-1,0)
                // The page above the current one fades in while moving down
                view.setAlpha(1 + position);

            } else if (position <= 1) { // [0,1]
                // The current page fades out while moving up
                view.setAlpha(1 - position);

            } else { // (1,+Infinity] and NaN
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
            // Cancels the pager's horizontal slide and moves the page along Y instead. At position
            // 0.5 the page is half a page lower with alpha 0.5.
            view.setTranslationX(view.getWidth() * -position);

            //this is the magic bit
            float yPosition = position * view.getHeight();
            view.setTranslationY(yPosition);

        }
    }
}//end VerticalViewPager
