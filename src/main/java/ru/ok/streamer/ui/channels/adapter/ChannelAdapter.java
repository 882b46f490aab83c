/*
 * Adapter for the vertical channel list. submitItems replaces the whole list, and each row is a
 * ChannelViewHolder with its own horizontal movie strip. Row clicks come back through onItemClick
 * and become onChannelClick calls carrying the channel at that position. The movie listener must
 * be set before rows are created, because it is handed to each holder only in onCreateViewHolder.
 */
package ru.ok.streamer.ui.channels.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.live.R;
import ru.ok.streamer.list.ItemsReceiver;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> implements ItemsReceiver<ChannelItem>,
        ChannelViewHolder.OnChannelClickListener{

    /**
     * An owned list: submitItems clears and refills it, so later changes to the caller's list do
     * not reach it.
     */
    private final List<ChannelItem> channels = new ArrayList<>();
    private final Activity activity;
    private String source;

    private MovieClickListener movieListener;
    private ChannelItemListener listener;

    public ChannelAdapter(Activity context, String source) {
        this.activity = context;
        this.source = source;
    }

    public void setMovieListener(MovieClickListener movieListener) {
        this.movieListener = movieListener;
    }

    @Override
    public void submitItems(List<ChannelItem> items) {
        channels.clear();
        // A null list leaves the adapter empty instead of failing.
        if (items != null)
            channels.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemListener(ChannelItemListener listener) {
        this.listener = listener;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent , int itemType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutRes(), parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(view, movieListener, source);
        holder.setClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        ChannelItem item = channels.get(position);
        holder.bind(activity, item);
        // Set again on each bind, so a recycled holder reports to this adapter.
        holder.setClickListener(this);
    }

    @Override
    public void onItemClick(View view, int pos) {
        ChannelItemListener listener = this.listener;
        // A holder can report NO_POSITION while its row is being removed, and the list may have
        // shrunk since the click, so both cases are checked before indexing.
        if (listener != null && pos != RecyclerView.NO_POSITION && pos < channels.size()) {
            listener.onChannelClick(view, channels.get(pos));
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    private int getLayoutRes() {
        return R.layout.channel_ln_item;
    }

    /**
     * Extends MovieClickListener, so one object handles both channel clicks and movie previews, as
     * ChannelListFragment does.
     */
    public interface ChannelItemListener extends MovieClickListener {
        void onChannelClick(View v, ChannelItem item);
    }
}
