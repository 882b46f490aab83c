/*
 * Makes a standard seek bar vertical by swapping width and height when measuring and sizing, and
 * by rotating the canvas before drawing. Touch Y positions are mapped to progress, with the top
 * edge as the maximum. A registered listener hears each touch-driven progress change.
 */
package ru.ok.streamer.ui.karaoke.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    private ProgressListener progressListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and then shifting by the height puts the start of the horizontal
        // bar at the bottom edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped so the parent lays the bar out horizontally, then swaps
        // the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Inverts Y so the top gives max. With max 100, height 200 and a touch at y 50,
                // progress is 100 - 25 = 75.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(progress);
                if (progressListener != null) {
                    progressListener.onProgressChanged(getProgress());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    public void setListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Re-sends the current size through the swapped onSizeChanged after each progress change,
        // with old sizes of zero.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    interface ProgressListener {
        public void onProgressChanged(int newProgress);
    }
}
