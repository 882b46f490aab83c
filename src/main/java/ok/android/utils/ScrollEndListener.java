/*
 * Scroll listener that calls onScrolledToEnd on every scroll event while the first visible
 * position is within three items of the end of a LinearLayoutManager list. It keeps no state, so
 * it fires again on each scroll near the end.
 */
package ok.android.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollEndListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        LinearLayoutManager lm = (LinearLayoutManager) view.getLayoutManager();
        int totalItemCount = lm.getItemCount();
        int firstVisibleItemIndex = lm.findFirstVisibleItemPosition();

        int visibleThreshold = 3;
        if ((totalItemCount - visibleItemCount) <= (firstVisibleItemIndex + visibleThreshold)) {
            onScrolledToEnd();
        }
    }

    public abstract void onScrolledToEnd();
}
