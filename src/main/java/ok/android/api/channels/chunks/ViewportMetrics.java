/*
 * Supplies chunk rules with one column, the display height and a 250dp item height, all taken once
 * when the object is built.
 */
package ok.android.api.channels.chunks;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import ru.ok.streamer.ui.comments.ViewersRecyclerView;

/**
 * Single-column metrics over the display's height, with each item counted as 250dp, converted to pixels once.
 */
public class ViewportMetrics implements ChunkMetrics {

    private final int itemHeight;
    /**
     * Filled only in the constructor, so later rotation or resizing is not reflected.
     */
    private final Point size = new Point();

    public ViewportMetrics(Context ctx){
        // Converting to pixels keeps the item height in the same units as the display height that
        // ScreenChunkRule divides by it.
        this.itemHeight = ViewersRecyclerView.dpToPx(ctx,250.0f);
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
    }

    @Override
    public int getScreenHeight() {
        return size.y;

    }

    @Override
    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public int getSpanCount() {
        // Always one column, so screen rules count rows directly as items.
        return 1;
    }
}
