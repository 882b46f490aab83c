package ru.ok.streamer.ui.groups;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades pages by distance from the centre: alpha 1 at position 0, falling linearly to the minimum
 * at ±1 and beyond.
 */
public final class AlphaPageTransformer implements ViewPager.PageTransformer {

    private final float alpha;

    /**
     * @param alpha minimum alpha for side pages
     */
    public AlphaPageTransformer(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void transformPage(View page, float position) {
        float alphaValue;
        final float f = position;
        if (f == 0) {
            alphaValue = 1f;
        } else if (position > 1f || position < -1f) { // (1,+Infinity] or [-Infinity,-1)
            alphaValue = alpha;
        } else { // [-1,1] excluding 0
            // Example: alpha 0.4 at position 0.5 gives 0.4 + 0.6 * 0.5 = 0.7.
            final float a = alpha;
            // y=a+(1-a)(1-x) for x from (0,1) and y=a+(1-a)(x+1) for x from (-1,0)
            alphaValue = a + (1 - a) * (1 - Math.abs(f));
        }
        alphaValue = Math.max(Math.abs(alphaValue), alpha); // [minAlpha,1]
        page.setAlpha(alphaValue);
    }
}
