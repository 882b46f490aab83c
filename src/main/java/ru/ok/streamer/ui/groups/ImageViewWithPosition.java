/*
 * Circular image view type expected under the avatar id; it adds only the attribute-set
 * constructor.
 */
package ru.ok.streamer.ui.groups;

import android.content.Context;
import android.util.AttributeSet;

import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class ImageViewWithPosition extends ImageGlideCircleView {

    public ImageViewWithPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
