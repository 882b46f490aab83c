/*
 * Animates a bitmap bursting into shrinking, jittering dots over 500 ms as the value runs from 0
 * to 1. The constructor samples the bitmap into a grid of particles centred on the given point and
 * then recycles the bitmap. Each update invalidates the view, and drawFrame paints every particle
 * at the current progress. The view is held weakly, and the animation cancels itself once the view
 * is gone or hidden.
 */
package ui.badge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.lang.ref.WeakReference;
import java.util.Random;

public class ExplodeAnimator extends ValueAnimator {

  /**
   * Held weakly so that a running animation does not keep the view alive.
   */
  private WeakReference<HeaderParser> viewRef;
  private Particle[][] particles;

  public ExplodeAnimator(Bitmap bitmap, PointF pos, HeaderParser view) {
    viewRef = new WeakReference<>(view);
    setFloatValues(0, 1);
    setDuration(500);
    particles = createParticles(bitmap, pos);
    addUpdateListener(new AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        HeaderParser view = viewRef.get();
        if (view != null && view.isShown()) {
          view.invalidate();
        } else {
          // Cancelling also delivers onAnimationEnd, so onExplodeEnd still runs when the view is
          // only hidden.
          cancel();
        }
      }
    });

    addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        HeaderParser view = viewRef.get();
        if (view != null) {
          view.onExplodeEnd();
        }
      }
    });
  }

  public void drawFrame(Canvas canvas) {
    for (int i = 0; i < particles.length; i++) {
      for (int j = 0; j < particles[i].length; j++) {
        particles[i][j].draw(Float.parseFloat(getAnimatedValue().toString()), canvas);
      }
    }
  }

  private Particle[][] createParticles(Bitmap bitmap, PointF pos) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    // The cell size is a sixth of the shorter side; for example, a 60x30 bitmap gives 5px cells,
    // arranged as 6 rows by 12 columns.
    float pixSize = Math.min(width, height) / 6f;
    // These offsets place the bitmap's centre on pos.
    float radiusOffsetX = pos.x - bitmap.getWidth() / 2f;
    float radiusOffsetY = pos.y - bitmap.getHeight() / 2f;
    Particle[][] particles = new Particle[(int) (height / pixSize)][(int) (width / pixSize)];
    for (int i = 0; i < particles.length; i++) {
      for (int j = 0; j < particles[i].length; j++) {
        Particle particle = new Particle();
        float left = j * pixSize, top = i * pixSize;
        // Each particle takes the colour of its cell's top-left pixel.
        particle.color = bitmap.getPixel((int) left, (int) top);
        particle.x = left + radiusOffsetX;
        particle.y = top + radiusOffsetY;
        particle.radius = pixSize;
        // the spread range
        particle.spread = Math.max(width, height);
        particles[i][j] = particle;
      }
    }

    // The bitmap is recycled here, so the caller must not use it after constructing the animator.
    bitmap.recycle();
    return particles;
  }

  private class Particle {
    float x, y, radius;
    int color, spread;
    Paint paint;
    Random random;

    public Particle() {
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.FILL);
      random = new Random();
    }

    public void draw(float progress, Canvas canvas) {
      paint.setColor(color);
      // The jitter builds up from frame to frame, with each step under spread*0.05 in either
      // direction; for example, with spread 60 each step stays below 3px.
      x += random.nextInt(spread) * 0.1f * (random.nextFloat() - 0.5f);
      y += random.nextInt(spread) * 0.1f * (random.nextFloat() - 0.5f);
      // The radius shrinks linearly from the full cell size to zero at progress 1.
      canvas.drawCircle(x, y, radius - progress * radius, paint);
    }
  }
}
