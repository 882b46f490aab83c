/*
 * Fades a target drawable in over a placeholder across a fixed number of milliseconds, timed from
 * construction with the uptime clock. While the fade runs, each draw paints the placeholder, then
 * the target at an alpha proportional to the elapsed time, and then invalidates itself to schedule
 * the next frame. Once the time is up, the placeholder goes to the listener once and only the
 * target is drawn from then on. Bounds changes are forwarded to both drawables.
 */
package ru.ok.streamer.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class CrossfadeDrawable extends Drawable {

    public interface PlaceholderListener {

        void placeholderReleased(Drawable placeholder);
    }

    private final PlaceholderListener listener;
    private Drawable placeholder;
    private final Drawable target;

    private final long startTime;
    private final float duration;
    private boolean animating;

    public CrossfadeDrawable(Drawable target, Drawable placeholder, PlaceholderListener listener,
                             int duration) {
        this.target = target;
        this.placeholder = placeholder;
        this.listener = listener;

        animating = true;
        startTime = SystemClock.uptimeMillis();
        this.duration = duration;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!animating) {
            drawTarget(canvas);
        } else {
            // This is the fraction of the fade that has elapsed. With a duration of 300 and 150 ms
            // gone, p is 0.5 and the target is drawn at alpha 127.
            float p = (SystemClock.uptimeMillis() - startTime) / duration;
            if (p >= 1) {
                animating = false;
                if (placeholder != null) {
                    // The listener gets the placeholder only once. The reference is then cleared,
                    // so later draws and bounds changes skip it.
                    listener.placeholderReleased(placeholder);
                    placeholder = null;
                }

                drawTarget(canvas);
            } else {
                drawPlaceholder(canvas);

                target.setAlpha((int) (255 * p));
                drawTarget(canvas);
                // Full alpha is restored so the target is not left translucent when it is drawn on
                // its own after the fade.
                target.setAlpha(255);

                invalidateSelf();
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void drawPlaceholder(Canvas canvas) {
        if (placeholder == null) {
            return;
        }

        placeholder.draw(canvas);
    }

    private void drawTarget(Canvas canvas) {
        target.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (placeholder != null) {
            placeholder.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        target.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public Drawable getTarget() {
        return target;
    }
}
