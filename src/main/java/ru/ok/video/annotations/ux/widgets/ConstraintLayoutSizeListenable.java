/*
 * A ConstraintLayout that passes each size change to one optional listener after the superclass
 * has handled it. Setting a listener replaces the previous one, and setting null stops the
 * callbacks.
 */
package ru.ok.video.annotations.ux.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ConstraintLayoutSizeListenable extends ConstraintLayout {

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private SizeChangedListener sizeChangedListener;

    public ConstraintLayoutSizeListenable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass handles the change first, and the new and old sizes then go to the
        // listener unchanged.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }
}
