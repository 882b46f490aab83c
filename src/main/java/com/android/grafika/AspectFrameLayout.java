package com.android.grafika;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a width/height ratio: it shrinks one side of the size it is offered so
 * its content (the camera preview) is not stretched. A ratio of 0 or less turns this off.
 */
public class AspectFrameLayout extends FrameLayout {
    private double targetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException("ratio " + aspectRatio);
        }
        if (targetAspect != aspectRatio) {
            targetAspect = aspectRatio;
            requestLayout();
        }
    }

    /**
     * Drops the ratio of the previous session, so the preview fills the frame until the new
     * session reports its frame size.
     */
    public void resetAspectRatio() {
        if (targetAspect > 0) {
            targetAspect = -1.0;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (targetAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int hPad = getPaddingLeft() + getPaddingRight();
            int vPad = getPaddingTop() + getPaddingBottom();
            width -= hPad;
            height -= vPad;
            if (width > 0 && height > 0) {
                double viewAspect = (double) width / height;
                double diff = targetAspect / viewAspect - 1.0;
                // Within 1% the offered size is kept, so rounding does not cause relayouts.
                if (Math.abs(diff) > 0.01) {
                    if (diff > 0) {
                        height = (int) (width / targetAspect);
                    } else {
                        width = (int) (height * targetAspect);
                    }
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + hPad, View.MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + vPad, View.MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
