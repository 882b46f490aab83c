/*
 * Fans one drawable's invalidate and frame-scheduling calls out to the TextViews attached to it.
 * isEmpty reports when no attached view is left.
 */
package ru.ok.android.emoji.span;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawable's callback that redraws every TextView showing it.
 */
final class TextViewCallback implements Drawable.Callback {
    private final List<TextView> views = new ArrayList<>();

    void attach(TextView textView) {
        // Each view is held once, so attaching it twice still needs only one detach and gives one
        // invalidate.
        if (!views.contains(textView)) {
            views.add(textView);
        }
    }

    void detach(TextView textView) {
        views.remove(textView);
    }

    boolean isEmpty() {
        return views.isEmpty();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        for (TextView view : views) {
            view.invalidate();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (!views.isEmpty()) {
            // Only the first view posts the frame; when is an uptimeMillis time, so the post delay
            // is its distance from now.
            views.get(0).postDelayed(what, when - android.os.SystemClock.uptimeMillis());
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        // The runnable is removed from every view, since the view that posted it may no longer be
        // first after a detach.
        for (TextView view : views) {
            view.removeCallbacks(what);
        }
    }
}
