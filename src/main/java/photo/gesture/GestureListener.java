/*
 * Handles single and double taps for an image attached through ImageAttacher. A single tap inside
 * the displayed image reports its relative position. Any other single tap reports the raw view
 * coordinates. A double tap steps the zoom through medium, maximum and minimum scales.
 */
package photo.gesture;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GestureListener implements GestureDetector.OnDoubleTapListener {

  private ImageAttacher attacher;

  public GestureListener(ImageAttacher attacher) {
    setAttacher(attacher);
  }

  public void setAttacher(ImageAttacher attacher) {
    this.attacher = attacher;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    if (attacher == null) {
      return false;
    }

    ImageView imageView = attacher.getImageView();

    // Photo taps win: a hit inside the display rect returns before the view tap listener is
    // called.
    if (attacher.getPhotoTapListener() != null) {
      final RectF displayRect = attacher.getDisplayRect();
      if (null != displayRect) {
        final float x = e.getX(), y = e.getY();

        // Check to see if the user tapped on the photo
        if (displayRect.contains(x, y)) {
          // Normalizes to 0..1 within the image, e.g. left 100, width 200, x 150 gives 0.25.
          float xResult = (x - displayRect.left) / displayRect.width();
          float yResult = (y - displayRect.top) / displayRect.height();
          attacher.getPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
          return true;
        }
      }
    }
    if (attacher.getViewTapListener() != null) {
      attacher.getViewTapListener().onViewTap(imageView, e.getX(), e.getY());
    }

    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent ev) {
    if (attacher == null) {
      return false;
    }

    // An ArrayIndexOutOfBoundsException raised while scaling is swallowed, and the tap still
    // counts as handled.
    try {
      float scale = attacher.getScale();
      float x = ev.getX();
      float y = ev.getY();

      // Below medium zooms to medium; from medium up to below maximum goes to maximum; at or above
      // maximum returns to minimum.
      if (scale < attacher.getMediumScale()) {
        attacher.setScale(attacher.getMediumScale(), x, y, true);
      } else if (scale >= attacher.getMediumScale() && scale < attacher.getMaximumScale()) {
        attacher.setScale(attacher.getMaximumScale(), x, y, true);
      } else {
        attacher.setScale(attacher.getMinimumScale(), x, y, true);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // ignored
    }
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }
}
