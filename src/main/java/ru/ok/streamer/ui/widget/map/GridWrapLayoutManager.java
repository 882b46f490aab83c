/*
 * Grid layout manager that sizes its RecyclerView to its content. onMeasure measures only the item
 * at position 0, with its width capped at one span's share, and treats every row as that tall. The
 * resulting height is the row height times the number of rows, limited to the size in the height
 * spec.
 */
package ru.ok.streamer.ui.widget.map;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.json2.DebugLog;

public final class GridWrapLayoutManager extends GridLayoutManager {

    /**
     * Holds the last width and height set by measureFirstChild; only the height is read.
     */
    private int[] measuredSize = new int[2];

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int count = getItemCount();
        int height = View.MeasureSpec.getSize(heightSpec);

        DebugLog.debugFormat("width: %d, height: %d, count: %d", width, height, count);
        // With getItemCount() at 0 or below, the height is 0.
        if (count <= 0) {
            setMeasuredDimension(width, 0);
            return;
        }

        measureFirstChild(recycler, 0,
                View.MeasureSpec.makeMeasureSpec(width / getSpanCount(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int itemH = this.measuredSize[1];
        // Rounds up. For example, count 7 with getSpanCount() 3 gives 3 lines.
        int lines = (count + getSpanCount() - 1) / getSpanCount();
        // For example, items 60px tall in 3 lines give 180, or the spec's size if that is smaller.
        setMeasuredDimension(width, Math.min(itemH * lines, height));
    }

    private void measureFirstChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec) {
        View child = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(child, position);
        if (child == null) {
            return;
        }
        child.measure(widthSpec, heightSpec);
        this.measuredSize[0] = child.getMeasuredWidth();
        this.measuredSize[1] = child.getMeasuredHeight();

        // The measured child goes back to the recycler so that layout can reuse it.
        recycler.recycleView(child);
    }

    protected GridWrapLayoutManager() {
        super(null, 1);
    }

}
