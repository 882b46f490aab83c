/*
 * Turns double taps and single taps into zoom and tap callbacks through an Attacher, which holds
 * the current scale, the three scale steps, the image view, the display rectangle and the tap
 * listeners. A double tap steps the scale up from below medium to medium, from medium to maximum,
 * and from maximum or above back to minimum, zooming around the tap point. A single tap inside the
 * displayed image is reported as a fraction of the image size. Otherwise the tap goes, in view
 * coordinates, to the view-tap listener. With no attacher set, both handlers return false.
 */
package app.zoom;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoGestureListener implements GestureDetector.OnDoubleTapListener {
    /**
     * May be swapped through setAttacher or left null, in which case both tap handlers do nothing.
     */
    private Attacher attacher;

    public PhotoGestureListener(Attacher attacher) {
        setAttacher(attacher);
    }

    public void setAttacher(Attacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (attacher == null) return false;
        try {
            // Cycle through medium, maximum and minimum scale.
            float scale = attacher.getScale();
            float x = ev.getX();
            float y = ev.getY();
            if (scale < attacher.getMediumScale()) {
                attacher.setScale(attacher.getMediumScale(), x, y, true);
            } else if ((scale >= attacher.getMediumScale()) && (scale < attacher.getMaximumScale())) {
                attacher.setScale(attacher.getMaximumScale(), x, y, true);
            } else {
                attacher.setScale(attacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        // Reports the double tap as handled even when setScale threw the caught index exception.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (attacher == null) return false;
        final ImageView imageView = attacher.getImageView();
        if (null != attacher.getOnPhotoTapListener()) {
            RectF displayRect = attacher.getDisplayRect();
            if (null != displayRect) {
                float x = ev.getX(), y = ev.getY();

                if (displayRect.contains(x, y)) {
                    // Tap position relative to the displayed image, from 0 to 1.
                    float xResult = (x - displayRect.left) / displayRect.width();
                    float yResult = (y - displayRect.top) / displayRect.height();
                    attacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    return true;
                }
            }
        }
        // Reached when there is no photo listener, no display rectangle, or the tap is outside the
        // image; the result stays false even after the view listener is notified.
        if (null != attacher.getOnViewTapListener()) {
            attacher.getOnViewTapListener().onViewTap(imageView, ev.getX(), ev.getY());
        }
        return false;
    }
}
