/*
 * Wraps a ripple call button that can jump and bounce, and shows a small counter badge on top of
 * it. The constructor builds one reusable AnimatorSet and inflates the counter, which starts
 * hidden. startBounce replays that set unless a run is in progress, and setCount sets the badge
 * text or hides it.
 */
package ru.ok.streamer.ui.comments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Interpolator;
import android.widget.TextView;

import java.util.Locale;

import ru.ok.live.R;
import ru.ok.streamer.ui.karaoke.RippleBackground;

public class CallButtonWrapper extends RippleBackground {

  private TextView counterText;

  private AnimatorSet bounceAnimatorSet;
  /**
   * Set by the set's start and end callbacks; startBounce checks it so that overlapping calls are
   * dropped.
   */
  private boolean animating = false;

  public CallButtonWrapper(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpAnimations();
  }

  private void setUpAnimations() {
    bounceAnimatorSet = new AnimatorSet();
    bounceAnimatorSet.setInterpolator(new BounceInterpolator());
    // Negative so the start value lies above rest; the animation ends at translation 0.
    float y = -getContext().getResources().getDimension(R.dimen.call_btn_bounce_height);

    final ObjectAnimator translation = ObjectAnimator.ofFloat(this, "TranslationY", y, 0f);
    translation.setRepeatCount(0);
    translation.setDuration(900);

    bounceAnimatorSet.play(translation);
    bounceAnimatorSet.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        animating = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        animating = false;
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    // The counter layout is inflated into this view itself, after the animations are set up.
    LayoutInflater.from(getContext()).inflate(R.layout.call_view_counter, this);
    counterText = (TextView) findViewById(R.id.counter_text);
    counterText.setVisibility(GONE);
  }

  /**
   * Calls made while a bounce is running are ignored, so that a running bounce is never restarted.
   */
  public void startBounce(){
    if (!isAnimating()){
      bounceAnimatorSet.start();
    }
  }

  private boolean isAnimating(){
    return animating;
  }


  /**
   * Piecewise parabolas of 8t², shifted and raised towards 1, make a drop with three shrinking
   * rebounds.
   */
  private static class BounceInterpolator implements Interpolator {
    private float bounce(float t) {
      return t * t * 8f;
    }

    private float bounceCurve(float t) {
      t *= 1.1226f;
      if (t < 0.3535f) return bounce(t);
      else if (t < 0.7408f) return bounce(t - 0.54719f) + 0.7f;
      else if (t < 0.9644f) return bounce(t - 0.8526f) + 0.9f;
      else return bounce(t - 1.0435f) + 0.95f;

    }

    @Override
    public float getInterpolation(float t) {
      // Rescales time and caps the result at 1. At t=0 the input is about -0.397, so the curve
      // gives about 1.26, which is capped to 1 (at rest). At t≈0.261 it gives 0 (fully raised). At
      // t=1 it gives 1.0 (at rest again).
      return Math.min(bounceCurve((t - 0.26117474f) * 1.3535f), 1f);
    }
  }

  /**
   * Zero hides the badge, any other count below 100 (negatives included) is printed as is, and
   * larger counts show "99+".
   */
  public void setCount(int count){
    if (count == 0)
      counterText.setVisibility(GONE);
    else {
      if (count <= 99)
        counterText.setText(String.format(Locale.getDefault(),"%d",count));
      else counterText.setText("99+");

      // Brought to the front so the ripple drawn by the parent does not cover the badge.
      counterText.bringToFront();
      counterText.setVisibility(VISIBLE);
    }
  }

}
