/*
 * LinearLayout that caps the size offered by its parent at the maxWidth and maxHeight attributes,
 * then measures as usual. A limit of 0, the default, leaves that dimension uncapped.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@Deprecated
public final class LinearMaxWidthLayout extends LinearLayout {
    private final int maxWidth;
    private final int maxHeight;

    public LinearMaxWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, shared.ui.Styles.WidgetStyleables.LinearMaxWidthLayout);
        maxWidth = ta.getDimensionPixelSize(shared.ui.Styles.WidgetStyleables.LinearMaxWidthLayout_maxWidth, 0);
        maxHeight = ta.getDimensionPixelSize(shared.ui.Styles.WidgetStyleables.LinearMaxWidthLayout_maxHeight, 0);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthMeasureSpec = limitMeasureSpec(widthMeasureSpec, maxWidth);
        heightMeasureSpec = limitMeasureSpec(heightMeasureSpec, maxHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int limitMeasureSpec(int spec, int limit) {
        if (limit > 0) {
            int size = MeasureSpec.getSize(spec);
            int mode = MeasureSpec.getMode(spec);
            // The mode is kept, so an EXACTLY spec becomes exactly the cap. Example: AT_MOST 1200
            // with maxWidth 600 becomes AT_MOST 600, while AT_MOST 400 stays 400.
            spec = MeasureSpec.makeMeasureSpec(Math.min(size, limit), mode);
        }
        return spec;
    }

}
