/*
 * Locates one emoji inside a sprite page: a page index plus a cell index in a grid of 16 columns
 * of 96-pixel cells, divided by the density bucket.
 */
package ru.ok.android.emoji;

import android.content.Context;
import android.graphics.Rect;

import ru.ok.android.emoji.span.EmojiMetrics;

public final class EmojiSpriteRegion {
    public final int pageIndex;
    final int cellIndex;
    private Rect rect;

    public EmojiSpriteRegion(int pageIndex, int cellIndex) {
        this.pageIndex = pageIndex;
        this.cellIndex = cellIndex;
    }

    /**
     * The rect is computed once; later calls ignore the context. Example: cell 37 with bucket 2
     * gives row 2, column 5, a 48-pixel cell, and the rect (240, 96, 288, 144).
     */
    public Rect getRect(Context context) {
        if (this.rect == null) {
            int density = EmojiMetrics.getDensityBucket(context.getResources().getDisplayMetrics());
            int cellSizePx = (96) / density;
            int cellsRow = this.cellIndex / 16;
            int cellsColumn = this.cellIndex % 16;
            int left = cellsColumn * 96 / density;
            int top = cellsRow * 96 / density;
            this.rect = new Rect(
                    left,
                    top,
                    left + cellSizePx,
                    top + cellSizePx
            );
        }
        return rect;
    }
}
