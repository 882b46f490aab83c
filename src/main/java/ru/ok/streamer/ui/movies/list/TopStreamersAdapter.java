/*
 * Wraps a movie list adapter and adds one header row of top streamers when there are any. The
 * header holder hosts a horizontal RecyclerView driven by a StreamerAdapter. setStreamers stores
 * the recent and popular lists and refreshes the view. Binding the header pushes both lists into
 * the inner adapter and rebuilds the list of popular live movie ids that getLogins returns.
 */
package ru.ok.streamer.ui.movies.list;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.live.R;
import ru.ok.streamer.ui.movies.HeaderAdapterWrapper;

public class TopStreamersAdapter extends HeaderAdapterWrapper {

    private TopStreamersListener listener;

    /**
     * Both lists are copied into on each setStreamers, so later changes to the caller's lists do
     * not show here.
     */
    private List<FeedItem> recentStreamers = new ArrayList<>();
    private List<FeedItem> popularStreamers = new ArrayList<>();
    
    /**
     * Live movie ids of popular streamers, rebuilt each time the header is bound. It is empty
     * until the first bind.
     */
    private final List<String> logins = new ArrayList<>();

    public TopStreamersAdapter(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    public void setListener(TopStreamersListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getHeaderCount() {
        // With both lists empty, no header row is added and the wrapped list starts at the top.
        return hasStreamers() ? 1 : 0;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_streamers, parent, false);
        // The listener is read when the holder is created, so calling setListener afterwards does
        // not reach an existing header.
        return new StreamersHolder(view, listener);
    }


    /**
     * The parameter order here is popular, then recent. This differs from bindHeaderViewHolder,
     * which passes recent before popular.
     */
    public void setStreamers(List<FeedItem> popularStreamers, List<FeedItem> recentStreamers) {
        this.recentStreamers.clear();
        this.recentStreamers.addAll(recentStreamers);

        this.popularStreamers.clear();
        this.popularStreamers.addAll(popularStreamers);
        notifyDataSetChanged();
    }

    private boolean hasStreamers() {
        return recentStreamers.size() > 0 || popularStreamers.size() > 0;
    }

    @Override
    protected int getHeaderViewType() {
        return  R.id.view_type_top_streamers;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int itemIndex) {
        ((StreamersHolder) viewHolder).bind(recentStreamers, popularStreamers);
        // bind passes recent as streamers and popular as notApproved. StreamerAdapter.setStreamers
        // adds notApproved first, so popular streamers are shown before recent ones.
        logins.clear();
        for (FeedItem item : popularStreamers) {
            // Streamers with no live movie id are skipped.
            if (item.channel.liveMovieId != null) {
                logins.add(item.channel.liveMovieId);
            }
        }
    }

    /**
     * Returns the live list itself, which the next header bind clears and refills.
     */
    public List<String> getLogins() {
        return logins;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The streamers header is left out of the base handling
        if(!(holder instanceof StreamersHolder)) {
            // Every other holder still goes through the base attach handling.
            super.onViewAttachedToWindow(holder);
        }
    }

    public interface TopStreamersListener extends StreamerAdapter.StreamerClickListener {
    }

    /**
     * Created once for each header view. Its inner StreamerAdapter keeps the data between binds.
     */
    private static class StreamersHolder extends RecyclerView.ViewHolder {


        private StreamerAdapter adapter;

        public StreamersHolder(View itemView, TopStreamersListener listener) {
            super(itemView);
            RecyclerView list = itemView.findViewById(R.id.list);
            list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            adapter = new StreamerAdapter(listener);
            list.setAdapter(adapter);
            // The decoration pads only the two ends of the horizontal strip.
            list.addItemDecoration(new SpacingDecoration());
        }

        public void bind(List<FeedItem> streamers, List<FeedItem> notApprovedStreamers) {
            adapter.setStreamers(streamers, notApprovedStreamers);
        }
    }

    /**
     * Pads the left of the first item and the right of the last one. A strip with a single item
     * gets only the left padding, because the checks are chained with else-if.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.left = parent.getResources().getDimensionPixelOffset(R.dimen.top_streamers_padding);
            } else if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                outRect.right = parent.getResources().getDimensionPixelOffset(R.dimen.top_streamers_padding);
            }
        }
    }
}
