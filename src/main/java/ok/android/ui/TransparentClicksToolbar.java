/*
 * Toolbar that by default does not consume touches on its own background, so they can reach views
 * behind it. setIsTransparentForClicks(false) restores normal toolbar handling.
 */
package ok.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;

public class TransparentClicksToolbar extends Toolbar {

    // when set, touches are not consumed by the toolbar
    private boolean transparentForClicks = true;

    public TransparentClicksToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsTransparentForClicks(boolean transparentForClicks) {
        this.transparentForClicks = transparentForClicks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (transparentForClicks) {
            // Child views such as the navigation button still receive their touches, since this
            // only affects the toolbar's own handling.
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
