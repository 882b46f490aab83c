/*
 * Each event passed through interception sets the disallow flag on the parent, and UP or CANCEL
 * clears it, so the next gesture starts with normal interception.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Asks the parent not to intercept touch events while a gesture is in progress.
 */
public class TouchConsumingFrameLayout extends FrameLayout {

    public TouchConsumingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                parent.requestDisallowInterceptTouchEvent(false);
                break;
            }
            default: {
                 parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Whether this layout intercepts the event itself is left to FrameLayout's default
        // handling, so children still receive the events.
        return super.onInterceptTouchEvent(ev);
    }
}
