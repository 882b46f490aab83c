package ok.android.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class ReachEndScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void a(RecyclerView view, int dx, int dy) {
        super.a(view, dx, dy);
        int visibleItemCount = view.getChildCount();
        LinearLayoutManager llm = (LinearLayoutManager) view.getLayoutManager();
        int totalItemCount = llm.I();
        int firstVisibleItem = llm.n();

        // Fires on every scroll event within three items of the end. With 30 items, 8 visible and
        // the first at 19, 22 <= 22 fires.
        if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 3)) {
            onReachEnd();
        }
    }

    abstract public void onReachEnd();

}
