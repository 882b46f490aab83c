/*
 * Calls onReachEnd on every scroll event while the list is within about three items of its end;
 * the RecyclerView must use a LinearLayoutManager or the cast throws.
 */
package ok.android.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ReachEndScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        int visibleItemCount = view.getChildCount();
        LinearLayoutManager llm = (LinearLayoutManager) view.getLayoutManager();
        int totalItemCount = llm.getItemCount();
        int firstVisibleItem = llm.findFirstVisibleItemPosition();

        // For example 50 items, 10 visible, first visible 37: 40 <= 40, so onReachEnd fires.
        if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 3)) {
            onReachEnd();
        }
    }

    abstract public void onReachEnd();

}
