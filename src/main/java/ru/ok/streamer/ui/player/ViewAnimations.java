/*
 * Static helpers that fade views with ViewPropertyAnimator. A fade-out can set a visibility when
 * it ends, and a fade-in can make the view visible before it starts; null views are ignored.
 */
package ru.ok.streamer.ui.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class ViewAnimations {

    public static void fadeOut(View view) {
        fadeOutAndHide(view, true);
    }

    public static void fadeOutTo(final View view, final boolean hideOnComplete, final int visibility) {
        if (view == null) {
            return;
        }
        // Only the alpha target is set, and the animation starts on its own with the animator's
        // default duration. With hideOnComplete false, the view stays in layout at alpha 0.
        final ViewPropertyAnimator animator = view.animate().alpha(0f);
        if (hideOnComplete) {
            animator.setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    public static void fadeOutAndHide(View view, boolean hideOnComplete) {
        fadeOutTo(view, hideOnComplete, View.INVISIBLE);
    }

    public static void fadeIn(View view) {
        fadeInAndShow(view, true);
    }

    public static void fadeInAndShow(View view, boolean visibility) {
        if (view == null) {
            return;
        }
        if (visibility) {
            view.setVisibility(View.VISIBLE);
        }
        // Clearing the listener keeps an earlier fade-out's end listener from hiding the view,
        // because a view reuses a single animator.
        view.animate().alpha(1f).setListener(null);
    }
}
