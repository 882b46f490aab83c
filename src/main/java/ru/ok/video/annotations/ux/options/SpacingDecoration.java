/*
 * Gives every item an equal margin of half the spacing on each side, so adjacent items end up one
 * full spacing apart and the outer edges get half. For example, spacing 36 px gives 18 px per
 * side; 37 px also gives 18 because of integer division.
 */
package ru.ok.video.annotations.ux.options;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;

    SpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View v, RecyclerView rv, RecyclerView.State st) {
        super.getItemOffsets(outRect, v, rv, st);
        outRect.top = spacing / 2;
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.bottom = spacing / 2;
    }
}
