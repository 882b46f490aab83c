/*
 * Image view that sizes itself from one measured dimension and a width-to-height ratio read from
 * XML. By default the ratio is 16:9 and the width drives the height.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageAspectRatioView extends AppCompatImageView {
    private float aspectRatio;
    private boolean matchWidth;

    public ImageAspectRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, shared.ui.Styles.WidgetStyleables.ImageAspectRatioView);
        aspectRatio = ta.getFloat(shared.ui.Styles.WidgetStyleables.ImageAspectRatioView_aspectRatio, 16f / 9f);
        matchWidth = ta.getBoolean(shared.ui.Styles.WidgetStyleables.ImageAspectRatioView_matchWidth, true);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        // The spec size is used whatever its mode. Example: width 1080 at 16/9 gives height 607;
        // with matchWidth false, height 540 gives width 960.
        if (matchWidth) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = (int) (width / aspectRatio);
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = (int) (height * aspectRatio);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Takes effect on the next measure pass, because no layout is requested here.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
