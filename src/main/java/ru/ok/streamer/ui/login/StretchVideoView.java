/*
 * VideoView that fills the space its parent gives it instead of keeping the video's aspect ratio.
 */
package ru.ok.streamer.ui.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView {

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the aspect-ratio size VideoView measured with the parent's measure specs.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
