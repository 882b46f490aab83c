/*
 * Animates a view's vertical position by shifting it with offsetTopAndBottom on each frame,
 * keeping at most one running animator per view in a static map. Starting a new slide cancels the
 * view's current one. When a slide ends or is cancelled, its map entry is removed and a layout is
 * requested.
 */
package ru.ok.streamer.ui.widget.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

public final class ViewOffsetAnimator {
    private static final Map<View, ValueAnimator> animators = new WeakHashMap<>();

    private static TimeInterpolator interpolator = new DecelerateInterpolator();


    public static void slideTo(View view, int top) {
         // A duration of 0 keeps the animator's default duration.
         slideToWithDuration(view, top, 0);
    }

    public static void slideToWithDuration(View view, int top, long duration) {
        // cancel() fires onAnimationEnd on the old animator, which removes its map entry before
        // the new animator is stored below.
        cancelAnimation(view);

        ValueAnimator animator = ValueAnimator.ofInt(view.getTop(), top);
        animator.addUpdateListener(valueAnimator -> updateOffset(view, valueAnimator));

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animators.remove(view);
                animation.removeAllListeners();
                view.requestLayout();
            }
        });
        animator.setInterpolator(interpolator);
        if (duration > 0) {
            animator.setDuration(duration);
        }
        animator.start();

        animators.put(view, animator);
    }

    private static void updateOffset(View view, ValueAnimator valueAnimator) {
        int top = view.getTop();
        // Applies the difference from the current top, so the view lands on the animated value
        // even if something else moved it in the meantime.
        view.offsetTopAndBottom((int) valueAnimator.getAnimatedValue() - top);
    }

    private static void cancelAnimation(View view) {
        ValueAnimator existing = animators.get(view);
        if (existing != null) {
            existing.cancel();
        }
    }
}
