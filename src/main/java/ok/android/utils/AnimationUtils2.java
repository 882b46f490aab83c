/*
 * View animation helpers built on ViewPropertyAnimator: fades and slides that set the view's start
 * state, run the animation, and when hiding set the view to GONE once the animation ends. Hide
 * listeners remove themselves from the view's animator at the end, so a later animation on the
 * same view does not inherit them.
 */
package ok.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.view.View;

@TargetApi(21)
public class AnimationUtils2 {
    public static void crossFade(final View showView, final View hideView, int durationMs, Animator.AnimatorListener endListener) {
        // Alpha is reset to 0 first so the fade always starts from transparent, even if the view
        // was partly visible; endListener is not removed from showView's animator here.
        showView.setAlpha(0f);

        showView.animate()
                .alpha(1f)
                .setDuration(durationMs)
                .setListener(endListener);

        showView.setVisibility(View.VISIBLE);

        hideView.animate()
                .alpha(0f)
                .setDuration(durationMs)
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                hideView.setVisibility(View.GONE);
                                hideView.animate().setListener(null);
                            }
                        });
    }

    /**
     * Clears any listener an earlier call left on this view's animator, so a fade-out still running
     * does not hide the view at its end.
     */
    public static void fadeIn(final View showView, int durationMs) {
        showView.setAlpha(0f);

        showView.animate()
                .alpha(1f)
                .setDuration(durationMs)
                .setListener(null);

        showView.setVisibility(View.VISIBLE);

    }

    public static void fadeOut(final View hideView, int durationMs) {
        hideView.animate()
                .alpha(0f)
                .setDuration(durationMs)
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                hideView.setVisibility(View.GONE);
                                hideView.animate().setListener(null);
                            }
                        });
    }

    public static void crossFade(final View showView, final View hideView, int durationMs) {
        crossFade(showView, hideView, durationMs, null);
    }

    public static void slideUp(final View view, int durationMs) {
        // INVISIBLE keeps the view in layout so it gets measured, and posting defers the slide so
        // getHeight can return the measured height.
        view.setVisibility(View.INVISIBLE);
        view.post(() -> runSlideUp(view, durationMs));
    }

    private static void runSlideUp(final View view, int durationMs) {
        // Starting one full height below its place, e.g. 200 px for a 200 px tall view, and
        // animating translationY to 0 slides it up into position.
        view.setTranslationY(view.getHeight());
        view.setVisibility(View.VISIBLE);
        view.animate()
                .translationY(0)
                .setDuration(durationMs)
                .setListener(null);
    }

    public static void slideOut(final View view, int durationMs) {
        // Translation is reset to 0 so the slide covers exactly one view height downward before
        // the view becomes GONE.
        view.setTranslationY(0);
        view.animate()
                .translationY(view.getHeight())
                .setDuration(durationMs)
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                                view.animate().setListener(null);
                            }
                        });
    }
}
