/*
 * Static helpers that fade or slide views with ViewPropertyAnimator and set visibility around the
 * animation. A view being shown is made VISIBLE at the start, and a view being hidden by a fade
 * becomes GONE when its animation ends. animate() returns the same animator for a view each time,
 * so a new call on a view replaces the listener of any earlier one.
 */
package ok.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewAnimations {

    public static void crossFade(final View showView, final View hideView,
            int duration,
            Animator.AnimatorListener listener) {
        // Alpha is set to 0 before the view becomes VISIBLE, so it does not flash at full opacity.
        showView.setAlpha(0f);
        showView.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(listener);
        showView.setVisibility(View.VISIBLE);

        hideView.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideView.setVisibility(View.GONE);
                        // Clears the listener so that a later animate() on this view that sets no
                        // listener does not hide it again at its end.
                        hideView.animate().setListener(null);
                    }
                });
    }

    public static void fadeIn(final View view,
                              int duration) {
        view.setAlpha(0f);
        // Setting the listener to null drops any hide listener left by a fade-out still running,
        // which would otherwise set the view GONE when this fade-in ends.
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);
        view.setVisibility(View.VISIBLE);
    }

    public static void fadeOut(final View view,
                              int duration) {
        view.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        view.animate().setListener(null);
                    }
                });
    }

    public static void crossFade(final View showView, final View hideView,
            int duration) {
        crossFade(showView, hideView, duration, null);
    }

    public static void slideInAfterLayout(View view, int durationMillis) {
        // INVISIBLE keeps the view in layout so it gets a height, while hiding it until the posted
        // slide runs.
        view.setVisibility(View.INVISIBLE);
        view.post(() -> slideInFromBottom(view, durationMillis));
    }

    private static void slideInFromBottom(View view, int durationMillis) {
        // Starts one full height below its place, so a 120 px tall view starts at translationY 120
        // and moves to 0.
        view.setTranslationY(view.getHeight());
        view.setVisibility(View.VISIBLE);
        view.animate()
                .translationY(0)
                .setDuration(durationMillis)
                .setListener(null);
    }

    public static void slideOutToBottom(final View view, int durationMillis) {
        // Resets to the resting position first, so the slide always starts from 0 even after an
        // interrupted earlier slide.
        view.setTranslationY(0);
        view.animate()
                .translationY(view.getHeight())
                .setDuration(durationMillis)
                .setListener( new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

}
