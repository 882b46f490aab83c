/*
 * Animation listener that hides a view once its animation finishes; start and repeat events do
 * nothing.
 */
package ru.ok.streamer.ui.main;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEndListener implements Animation.AnimationListener {

    final View view;

    HideOnAnimationEndListener(MainActivity mainActivity, View drawerView) {
        this.view = drawerView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also stops taking layout space.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animation animation) { }
    @Override
    public void onAnimationRepeat(Animation animation) { }
}
