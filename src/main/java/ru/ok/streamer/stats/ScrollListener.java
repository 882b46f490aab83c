package ru.ok.streamer.stats;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.source.VideoSource;

public final class ScrollListener extends RecyclerView.OnScrollListener {

    final String place;

    public ScrollListener(final String place) {
        this.place = place;
    }

    public ScrollListener(final VideoSource place) {
        this(place == null ? null : place.name());
    }

    @Override
    public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        // State 0 means idle. Logs depth in screen heights, e.g. scroll offset 2500 over height 1000
        // gives 2. A zero height before layout is skipped.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            final int h = recyclerView.getHeight();
            final int y = recyclerView.computeVerticalScrollOffset();
            if (h > 0) {
                ScrollStats.logScroll(y / h, this.place);
            }
        }
    }
}
