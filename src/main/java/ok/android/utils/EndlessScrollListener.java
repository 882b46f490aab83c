/*
 * Scroll listener for paged lists. When the first visible position comes within three items of the
 * end, it increments a page counter and calls onLoadMore, which sets loading and blocks further
 * calls until setLoaded. reset puts the page back to 0 and also sets loading, so setLoaded must be
 * called before paging resumes.
 */
package ok.android.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.json2.DebugLog;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // true while more data is being loaded
    private boolean loading = false;

    public EndlessScrollListener() {
    }

    private int page = 0;

    public void reset() {
        page = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        // Any layout manager other than LinearLayoutManager makes this cast fail.
        LinearLayoutManager lm = (LinearLayoutManager) view.getLayoutManager();
        int totalItemCount = lm.getItemCount();
        int firstVisibleItemIndex = lm.findFirstVisibleItemPosition();

        // While disabled, scrolling near the end does nothing and page keeps its value.
        if (enabled) {
            if (!loading) {
                int visibleThreshold = 3;
                // For example, with 20 items, 8 attached children and first visible 9: 20 - 8 = 12
                // <= 9 + 3, so page 1 is requested.
                if ((totalItemCount - visibleItemCount) <= (firstVisibleItemIndex + visibleThreshold)) {
                    page = page + 1;
                    onLoadMore(page);
                }
            }
        }
    }

    // Call this method when new data has been loaded
    public void setLoaded() {
        DebugLog.debug("more loader: setLoaded ");
        loading = false;
    }

    // Defines the process for actually loading more data based on page
    public void onLoadMore(int page) {
        DebugLog.debug("more loader: onLoadMore");
        loading = true;
    }

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
