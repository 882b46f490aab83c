/*
 * Measures how long a feed card stays attached to the window. Attaching stamps the wall-clock
 * time, and detaching reports the elapsed milliseconds to the listener and resets the stamp. The
 * adapter registers itself so that each detach becomes a logged show.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CustomFeedLayout extends ConstraintLayout {
    /**
     * Zero means no attach is pending. After a report it is reset, so a second detach without a
     * new attach reports nothing.
     */
    private long attachTime = 0L;
    private FeedViewListener listener;


    public CustomFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTime = System.currentTimeMillis();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // reports how long the feed item stayed attached
        if (listener != null && attachTime > 0) {
            long detachTime = System.currentTimeMillis();
            // For example, an attach at 1000 ms and a detach at 4500 ms report 3500.
            listener.onFeedViewed(this, detachTime - attachTime);
            attachTime = 0;
        }
    }

    public void setListener(FeedViewListener listener) {
        this.listener = listener;
    }

    public interface FeedViewListener {
        /**
         * The value passed is the elapsed duration (detach minus attach), not a timestamp.
         */
        void onFeedViewed(View feedView, long showDuration);
    }
}
