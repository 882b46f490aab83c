/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a LinearSmoothScroller at a fixed speed
 * scaled by screen density, while the scroll direction still comes from this manager's own scroll
 * vector.
 */
package ru.ok.streamer.ui.camera;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(final Context context, final int orientation, final boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State recyclerViewState,
                                       final int position) {
        final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(final int targetPosition) {
                // Delegating to the enclosing manager lets the scroller follow this manager's
                // orientation and reverseLayout when the target position is not yet laid out.
                return CustomLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displaymetrics) {
                // Milliseconds per pixel, which works out to 200 ms per inch of travel. Example:
                // at 400 dpi each pixel takes 0.5 ms, so 1000 px takes about 500 ms.
                return 200f / (float) displaymetrics.densityDpi;
            }
        };

        // The target must be set before startSmoothScroll, which starts the run and stops any
        // other smooth scroll already in progress.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

}
