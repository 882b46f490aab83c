/*
 * Holds the views of one search tab page: a refresh layout, an empty view and a vertical list. The
 * empty view starts as the search hint in the loaded state, and its button reports clicks to the
 * given listener. updateVisibility hands the list and the empty view to UiUtils, which decides
 * which one is shown.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

final class SearchViewHolder {

    final SearchResultsPagerAdapter.SearchTab tab;
    final View root;
    final SwipeRefreshLayout refreshLayout;
    final SmartEmptyViewAnimated emptyView;
    final RecyclerView recyclerView;

    SearchViewHolder(SearchResultsPagerAdapter.SearchTab tab, View rootView, View.OnClickListener listener) {
        this.tab = tab;
        this.root = rootView;
        refreshLayout = rootView.findViewById(R.id.refresh);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyView.setType(EmptyViewPresets.hintSearch);
        emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        emptyView.setButtonClickListener(listener);
        // Pads the empty view for the action bar so its content is not covered at the top.
        emptyView.applyActionBarPadding();
        Context context = rootView.getContext();
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    void updateVisibility() {
        UiUtils.updateEmptyViewVisibility(recyclerView, emptyView);
    }
}
