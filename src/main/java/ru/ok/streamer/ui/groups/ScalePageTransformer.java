package ru.ok.streamer.ui.groups;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * Scales the page's first child, not the page itself, from 1 at the centre down to the given scale
 * at ±1 and beyond.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer{

    private final float scale;

    public ScalePageTransformer(float scale) {
        this.scale = scale;
    }

    @Override
    public void transformPage(View page, float position) {
        ViewGroup container = (ViewGroup) page;
        View view = container.getChildAt(0);

        // Uses the same curve as the alpha: scale 0.8 at position -0.5 gives 0.8 + 0.2 * 0.5 =
        // 0.9.
        final float scale = getScale(position, this.scale);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * @param position relative position, [~-Infinity,~+Infinity] where 0 is center of a {@link ViewPager}
     * @param minScale minimum scale value
     * @return [minScale,1f]
     */
    private float getScale(final float position, final float minScale) {
        float scaleValue;
        final float f = position;
        // At exactly 0 the linear branch would also give 1, so this case only skips the
        // arithmetic.
        if (f == 0) {
            scaleValue = 1f;
        } else if (position > 1f || position < -1f) { // (1,+Infinity] or [-Infinity,-1)
            scaleValue = minScale;
        } else { // [-1,1] excluding 0
            final float a = minScale;
            // y=a+(1-a)(1-x) for x from (0,1) and y=a+(1-a)(x+1) for x from (-1,0)
            scaleValue = a + (1 - a) * (1 - Math.abs(f));
        }
        scaleValue = Math.max(Math.abs(scaleValue), minScale); // [minScale,1]
        return scaleValue;
    }
}
