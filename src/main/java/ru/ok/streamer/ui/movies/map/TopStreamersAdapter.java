/*
 * Shows one horizontally scrolling row of streamers as a header above a wrapped adapter, or no
 * header when both lists are empty. setStreamers copies the two lists and calls
 * notifyDataSetChanged; binding the header then hands both lists to the holder's nested
 * TopStreamersListAdapter and rebuilds streamerNames. The listener must be set before the header
 * holder is created, because createHeaderViewHolder passes its current value into the nested
 * adapter only once.
 */
package ru.ok.streamer.ui.movies.map;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import api.data.model.stream.items.StreamerItem;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.HeaderRecyclerAdapter;

public class TopStreamersAdapter extends HeaderRecyclerAdapter {
    private TopStreamersListener listener;
    /**
     * Both lists are owned by the adapter and refilled in place by setStreamers, never replaced by
     * the caller's lists.
     */
    private List<StreamerItem> liveStreamers = new ArrayList<>();
    private List<StreamerItem> streamers = new ArrayList<>();
    /**
     * Ids of the non-live streamers, rebuilt on each header bind, so it stays empty until the
     * header is first bound and then reflects the last bound data.
     */
    private final List<String> streamerNames = new ArrayList<>();

    public TopStreamersAdapter(RecyclerView.Adapter wrapped) {
        super(wrapped);
    }

    private boolean hasItems() {
        return liveStreamers.size() > 0 || streamers.size() > 0;
    }

    public void setListener(TopStreamersListener listener) {
        this.listener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_streamers, parent, false);
        return new TopStreamersHolder(v, listener);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The nested-list holder is kept out of the base class's recycling; every other holder is
        // passed on to super.
        if (holder instanceof TopStreamersHolder) {
            // skip the base recycling for the nested list holder
        } else {
            super.onViewRecycled(holder);
        }
    }

    @Override
    protected int getHeaderCount() {
        // The header count is 1 only when at least one list is non-empty; for example, two empty
        // lists give 0.
        return hasItems() ? 1 : 0;
    }

    public List<String> getStreamerNames() {
        // This returns the internal list itself, so callers see it change at the next header bind.
        return streamerNames;
    }

    public void setStreamers(List<StreamerItem> streamers, List<StreamerItem> liveStreamers) {
        // Contents are copied, so later changes to the argument lists do not reach the adapter
        // until the next call.
        this.liveStreamers.clear();
        this.liveStreamers.addAll(liveStreamers);
        this.streamers.clear();
        this.streamers.addAll(streamers);
        this.notifyDataSetChanged();
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int i) {
        ((TopStreamersHolder) holder).bind(liveStreamers, streamers);
        // Only the non-live list contributes, and entries whose info.id is null are skipped, so
        // the names list can be shorter than streamers.
        streamerNames.clear();
        for (StreamerItem item : streamers) {
            String id = item.info.id;
            if (id != null) {
                streamerNames.add(id);
            }
        }
    }

    @Override
    protected int getHeaderViewType() {
        return R.id.view_type_top_streamers;
    }

    public interface TopStreamersListener extends TopStreamersListAdapter.TopStreamersCallback {

    }

    private static class TopStreamersHolder extends RecyclerView.ViewHolder {
        private TopStreamersListAdapter innerAdapter;

        public TopStreamersHolder(View itemView, TopStreamersListener listener) {
            super(itemView);
            RecyclerView recyclerView = itemView.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            innerAdapter = new TopStreamersListAdapter(listener);
            recyclerView.setAdapter(innerAdapter);
            recyclerView.addItemDecoration(new PaddingItemDecoration());
        }

        public void bind(List<StreamerItem> liveStreamers, List<StreamerItem> streamers) {
            // Each bind replaces the nested adapter's contents, which refreshes the whole inner
            // list.
            innerAdapter.setStreamers(liveStreamers, streamers);
        }
    }

    public static class PaddingItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Only the ends get padding: position 0 gets a left inset and the last adapter
            // position gets a right inset. With 3 streamers plus the trailing all tile the count
            // is 4, so positions 0 and 3 are padded. A single item gets only the left inset,
            // because the branches are exclusive.
            if (position == 0) {
                outRect.left = parent.getResources().getDimensionPixelOffset(R.dimen.top_streamers_padding);
            } else if (position == state.getItemCount() - 1) {
                outRect.right = parent.getResources().getDimensionPixelOffset(R.dimen.top_streamers_padding);
            }
        }
    }
}
