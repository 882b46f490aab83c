/*
 * Horizontal adapter for the top streamers strip. It shows one avatar card for each FeedItem,
 * followed by a trailing "all streamers" item. Binding picks the best ranked profile photo and
 * marks online streamers. A streamer counts as active when its live movie id is among
 * PlayerActivity.openedMovieIds. A click goes to the listener's avatar, user or group callback,
 * depending on whether the channel is online and on the item type stored in the view tag. A click
 * on the trailing item goes to onHeaderMoreClick.
 */
package ru.ok.streamer.ui.movies.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.model.PhotoInfo;
import ru.ok.model.PhotoSize;
import ru.ok.model.Profile;
import ru.ok.live.R;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class StreamerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Package-visible list. Positions below its size are streamer cards, and position size() is
     * the trailing "all" item.
     */
    final List<FeedItem> streamers = new ArrayList<>();
    private final StreamerClickListener listener;

    // Lower rank means a preferred photo size
    private static final Map<PhotoSize, Integer> qualityRank = new HashMap<>();

    static {
        // Any PhotoSize missing from this map has no rank. pickPhotoUrl reads a rank for every
        // photo, so each type it can meet must be listed here.
        qualityRank.put(PhotoSize.PIC_FULL, 1);
        qualityRank.put(PhotoSize.PIC_320_MIN, 2);
        qualityRank.put(PhotoSize.PIC_240_MIN, 3);
        qualityRank.put(PhotoSize.PIC_640x480, 4);
        qualityRank.put(PhotoSize.PIC_190x190, 5);
        qualityRank.put(PhotoSize.PIC_1024x768, 6);
        qualityRank.put(PhotoSize.PIC_180_MIN, 7);
        qualityRank.put(PhotoSize.PIC_128x128, 8);
        qualityRank.put(PhotoSize.PIC_128_MIN, 9);
        qualityRank.put(PhotoSize.PIC_1, 10);
        qualityRank.put(PhotoSize.PIC_2, 11);
        qualityRank.put(PhotoSize.PIC_3, 12);
        qualityRank.put(PhotoSize.PIC_50x50, 13);
        qualityRank.put(PhotoSize.UNABLE, 14);
    }

    public StreamerAdapter(StreamerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives avatar taps on online streamers, and user or group taps on offline ones, plus the
     * tap on the trailing "more" item.
     */
    public interface StreamerClickListener {
        void onAvatarClick(View view, int position);
        void onGroupClick(GroupItem groupItem);
        void onUserClick(StreamerGroup userItem);
        void onHeaderMoreClick();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());

        // getItemViewType returns this type only for positions inside the streamers list. Every
        // other position gets the "all" layout below.
        if (viewType == R.id.view_type_top_streamers) {
            View view = from.inflate(R.layout.item_top_streamers_header, parent, false);
            final StreamerHolder holder = new StreamerHolder(view);
            // The lambda keeps the holder rather than a position, so the position is read when the
            // click happens and stays correct after items move.
            holder.bindClick(v -> onItemClick(holder, v));
            return holder;
        }

        View view = from.inflate(R.layout.item_top_streamers_header_all, parent, false);
        return new AllStreamersHolder(view, v -> onHeaderClick(v));
    }

    private void onItemClick(StreamerHolder holder, View v) {
        // NO_POSITION is returned while the holder has no current adapter position, for example
        // during a data change. Ignoring the click avoids indexing the list with -1.
        int p = holder.getAdapterPosition();
        if (p == RecyclerView.NO_POSITION) {
            return;
        }
        // Online channels report the avatar view and the position. Offline ones report the item
        // itself.
        if(streamers.get(p).channel.online) {
            listener.onAvatarClick(holder.itemView, p);
        } else if(listener != null) {
            // Reads the FeedItem stored by onBindViewHolder. Any item that is not a StreamerGroup
            // is cast to GroupItem.
            FeedItem item = (FeedItem) v.getTag(R.id.tag_user);
            if(item instanceof StreamerGroup) {
                listener.onUserClick((StreamerGroup) item);
            } else {
                listener.onGroupClick((GroupItem) item);
            }
        }
    }

    private void onHeaderClick(View v) {
        if(listener != null) {
            listener.onHeaderMoreClick();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips the trailing "all" item, which has no data to bind.
        if (position < streamers.size()) {
            FeedItem streamer = streamers.get(position);

            holder.itemView.setTag(R.id.tag_user, streamer);

            StreamerHolder streamerHolder = (StreamerHolder) holder;
            // The profile comes from the group for a GroupItem and from the user otherwise, so a
            // FeedItem of any other type would fail this cast.
            Profile p = streamer instanceof GroupItem ? ((GroupItem) streamer).getGroup() : ((StreamerGroup) streamer).getUser();
            if(p != null) {
                String url = pickPhotoUrl(p);
                streamerHolder.avatar.loadUrl(url, R.drawable.ic_profile_empty);
                streamerHolder.nameView.setText(p.getName());
            } else {
                streamerHolder.avatar.loadUrl(null, R.drawable.ic_profile_empty);
                streamerHolder.nameView.setText(null);
            }

            boolean online = streamer.channel.online;
            // Active means online and currently open in the player, checked against
            // PlayerActivity.openedMovieIds by the live movie id.
            boolean active = online  && isOnAir(streamer.channel.liveMovieId);
            streamerHolder.bindState(online, active);
        }
    }

    /**
     * Linear scan with equals, which returns true at the first match. The parameter holds the live
     * movie id passed from onBindViewHolder.
     */
    private boolean isOnAir(String login) {
        for (String openedId : PlayerActivity.openedMovieIds) {
            if (openedId.equals(login)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the label of the photo with the lowest rank, or null when the profile has no photo
     * list.
     */
    private String pickPhotoUrl(Profile p) {
        List<PhotoInfo> photos = p.getPhotos();
        int rank = 1000;
        String url = null;

        if(photos != null) {
            for (PhotoInfo photo : photos) {
                // A strict less-than keeps the earlier photo on a tie. For example, PIC_50x50 (13)
                // followed by PIC_320_MIN (2) picks the PIC_320_MIN label. The starting rank of
                // 1000 lets any ranked photo win the first time.
                if (qualityRank.get(photo.type) < rank) {
                    url = photo.label;
                    rank = qualityRank.get(photo.type);
                }
            }
        }
        return url;
    }

    @Override
    public int getItemCount() {
        return streamers.size() + 1; //+1 for more streamers view
    }

    /**
     * Not-approved streamers are placed before the others. The whole list is redrawn with
     * notifyDataSetChanged.
     */
    public void setStreamers(List<FeedItem> streamers, List<FeedItem> notApprovedStreamers) {
        this.streamers.clear();
        this.streamers.addAll(notApprovedStreamers);
        this.streamers.addAll(streamers);
        notifyDataSetChanged();
    }
    
    public class StreamerHolder extends RecyclerView.ViewHolder {
        public final ImageGlideUrlView avatar;
        private final View liveBadge;
        public final TextView nameView;
        private final View border;

        public StreamerHolder(View inflate) {
            super(inflate);
            avatar = (ImageGlideUrlView) inflate.findViewById(R.id.avatar);
            border = inflate.findViewById(R.id.border);
            liveBadge = inflate.findViewById(R.id.live);
            nameView = (TextView) inflate.findViewById(R.id.name);
        }

        private void bindClick(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        /**
         * Offline hides both the badge and the border. Online shows both and picks the border
         * drawable from the active flag.
         */
        public void bindState(boolean online, boolean active) {
            if(online) {
                liveBadge.setVisibility(View.VISIBLE);
                border.setVisibility(View.VISIBLE);
                border.setBackgroundResource(active ? R.drawable.top_streamer_inactive : R.drawable.top_streamer_active);
            } else {
                border.setVisibility(View.GONE);
                liveBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for the trailing item. It has no data and only forwards clicks to the listener given
     * when the holder is created.
     */
    static class AllStreamersHolder extends RecyclerView.ViewHolder {

        public AllStreamersHolder(View view, View.OnClickListener listener) {
            super(view);
            view.setOnClickListener(listener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Mirrors getItemCount: the single position equal to the list size is the "all" item.
        return position < streamers.size() ? R.id.view_type_top_streamers : R.id.view_type_top_streamers_all;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
