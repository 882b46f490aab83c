/*
 * Frame layout that carries an adapter position, written by ChannelPagerAdapter and read by
 * TransformingPageListener for page offsets.
 */
package ru.ok.streamer.ui.groups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutWithPosition extends FrameLayout {
    private int position;

    public FrameLayoutWithPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
