/*
 * Static helpers that fade a view in or out by animating its alpha and can optionally change its
 * visibility. Null views are ignored.
 */
package ru.ok.streamer.ui.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class ViewFader {

    public static void fadeOut(View view) {
        fadeOutAndHide(view, true);
    }

    public static void fadeIn(View view) {
        fadeInTo(view, true);
    }

    public static void fadeOutTo(final View view, boolean endVisibility, final int visibility) {
        if (view == null)
            return;

        ViewPropertyAnimator propertyAnimator = view.animate().
                alpha(0f);
        // Without endVisibility no listener is set, so the view keeps its current visibility after
        // fading.
        if (endVisibility) {
            propertyAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    public static void fadeInTo(View view, boolean endVisible) {
        if (view == null)
            return;
        // Visibility is set before animating so the fade is seen; with endVisible false, a hidden
        // view stays hidden while its alpha rises.
        if (endVisible)
            view.setVisibility(View.VISIBLE);
        // Clearing the listener stops a visibility change left by an earlier fade-out from running
        // when this fade-in ends.
        view.animate().alpha(1f).setListener(null);
    }

    public static void fadeOutAndHide(final View view, boolean endVisibility) {
        fadeOutTo(view, endVisibility, View.INVISIBLE);
    }
}
