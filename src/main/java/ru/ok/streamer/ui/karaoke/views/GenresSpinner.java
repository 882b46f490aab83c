/*
 * A spinner that hides itself after a user opens it and its dropdown closes. performClick marks
 * the tap, and the next time the window regains focus, as it does when the popup is dismissed, the
 * spinner is set to GONE.
 */
package ru.ok.streamer.ui.karaoke.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class GenresSpinner extends AppCompatSpinner {
    private boolean clicked = false;

    public GenresSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        clicked = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (clicked && hasFocus) {
            // The flag is cleared so that later focus changes without a tap leave the spinner
            // visible.
            clicked = false;
            this.setVisibility(GONE);
        }
    }
}
