package ru.ok.video.annotations.ux.b.view.compact;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

/**
 * Solid background of one colour with rounded corners (8dp), as annotation cards use.
 */
public class RoundedBackgroundDrawable extends GradientDrawable {

    public RoundedBackgroundDrawable(int color) {
        setShape(RECTANGLE);
        setColor(color);
        setCornerRadius(8 * Resources.getSystem().getDisplayMetrics().density);
    }
}
