/*
 * Holds the views of one search tab page. These are a swipe refresh layout, an empty view
 * configured for search and set to its loaded state, and a vertically laid out list. updateList
 * passes the list and the empty view to UiUtils.updateEmptyView so the empty view can follow the
 * list's current contents.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.EmptyViewTypes;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

final class SearchPageHolder {
    final SearchPagerAdapter.SearchTab tab;
    final View view;
    final SwipeRefreshLayout refreshLayout;
    final SmartEmptyViewAnimated emptyView;
    final RecyclerView recycler;

    SearchPageHolder(SearchPagerAdapter.SearchTab tab, View view) {
        this.tab = tab;
        this.view = view;
        refreshLayout = view.findViewById(R.id.refresh);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setType(EmptyViewTypes.search);
        emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        emptyView.applyActionBarPadding();
        Context context = view.getContext();
        recycler = view.findViewById(R.id.list);
        // No adapter is set here, so the list starts with only a vertical, non-reversed layout
        // manager.
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }



    void updateList() {
        UiUtils.updateEmptyView(recycler, emptyView);
    }
}
