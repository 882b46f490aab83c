/*
 * Row for one channel. It shows the name, the view and subscriber counts, the avatar and the
 * subscribe state, plus a horizontal strip of the channel's movies fed by a
 * ChannelHorizontalAdapter created once per holder. Clicks on the info block, the subscribe button
 * and the empty placeholder all go to one OnChannelClickListener with the holder's adapter
 * position. The owning adapter maps that position back to a channel.
 */
package ru.ok.streamer.ui.channels.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;

import ok.android.utils.NumberFormatter;

import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ListSpacingDecoration;
import ru.ok.streamer.ui.movies.adapters.MovieClickListener;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final View emptyView;
    protected final TextView nameView;
    protected final ImageGlideCircleView avatarView;
    private final View dividerView;
    private final View titleView;
    protected final Context context;
    private RecyclerView recyclerView;
    private TextView infoView;
    private ImageView subscribeButton;
    private View infoLayout;

    private ChannelItem channel;
    private ChannelHorizontalAdapter movieAdapter;
    protected ChannelViewHolder.OnChannelClickListener clickListener;

    public ChannelViewHolder(View itemView, MovieClickListener listener, String source) {
        super(itemView);
        context = itemView.getContext();
        nameView = itemView.findViewById(R.id.channel_ln_item__name_channel);
        avatarView = itemView.findViewById(R.id.channel_ln_item__image);
        dividerView = itemView.findViewById(R.id.channel_ln_item__divider);
        titleView = itemView.findViewById(R.id.channel_ln_item__bottom_title);
        emptyView = itemView.findViewById(R.id.channel_ln_item__channel_empty_view);

        infoLayout = itemView.findViewById(R.id.channel_ln_item__channel_info_layout);
        // Clicks on the info block report the info layout itself and getAdapterPosition() as the position.
        infoLayout.setOnClickListener(v -> onInfoClick(v));
        // Must run before the strip setup below, because recyclerView is only looked up in
        // initViews.
        initViews();

        // One strip adapter per holder, reused across binds, with its movie listener fixed at
        // creation.
        movieAdapter = new ChannelHorizontalAdapter(context, source);
        movieAdapter.setMovieListener(listener);
        recyclerView.setAdapter(movieAdapter);

        emptyView.setOnClickListener(this);
        emptyView.setOnClickListener(this);
    }

    private void onInfoClick(View view) {
        // The listener is null until setClickListener is called. Until then, clicks are ignored.
        ChannelViewHolder.OnChannelClickListener listener = clickListener;
        if (listener != null) {
            // Reports the info layout as the clicked view, whereas onClick reports the whole row.
            listener.onItemClick(infoLayout, getAdapterPosition());
        }
    }

    /**
     * Sets up a horizontal linear layout with spacing. Nested scrolling is off so the inner strip
     * does not pass its scrolls to the outer list.
     */
    public void initViews() {
        recyclerView = itemView.findViewById(R.id.channel_ln_item__recycler_view);
        infoView = itemView.findViewById(R.id.channel_ln_item__info_channel);
        subscribeButton = itemView.findViewById(R.id.channel_ln_item__subscribe);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new ListSpacingDecoration(context));
        recyclerView.setNestedScrollingEnabled(false);
        // Tapping subscribe goes through onClick, so it reports the same onItemClick as the empty
        // placeholder.
        subscribeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ChannelViewHolder.OnChannelClickListener listener = clickListener;
        if (listener != null) {
            // Reports the whole row with the current adapter position, which the receiver must
            // check for NO_POSITION.
            listener.onItemClick(itemView, getAdapterPosition());
        }
    }

    public void setClickListener(OnChannelClickListener listener) {
        clickListener = listener;
    }

    public void bind(Context activity, ChannelItem item) {
        channel = item;
        nameView.setText(item.channel.title);
        infoView.setText(buildSubtitle(activity, item.channel));
        String url = item.channel.iconUrl;
        // Falls back to imageUrl when iconUrl is null or empty.
        if (TextUtils.isEmpty(url))
            url = item.channel.imageUrl;
        avatarView.setUrl(url);
        subscribeButton.setSelected(item.channel.subscribed);
        // With no movies, the placeholder is shown and the strip is hidden. The strip adapter is
        // not updated in that case, so it keeps its earlier movies out of sight.
        if (CollectionUtils.isEmpty(item.channel.getMovies())) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            movieAdapter.setMovies(item.channel.getMovies());
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public interface OnChannelClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Joins the formatted views line and the plural subscriber line with a comma. subscribersCount
     * both selects the plural form and is formatted as the shown number; for example, 1500 picks
     * the form for 1500 and shows NumberFormatter's text for 1500.
     */
    public static String buildSubtitle(Context context, Channel2 channel) {
        return context.getString(R.string.views_video, NumberFormatter.format(channel.viewsCount)) + ", " + context.getResources().getQuantityString(R.plurals.n_subscribers_formattable, channel.subscribersCount, NumberFormatter.format(channel.subscribersCount));
    }
}
