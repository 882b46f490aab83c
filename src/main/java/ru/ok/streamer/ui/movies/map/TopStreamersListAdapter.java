/*
 * Lists streamer tiles followed by one trailing all tile, so the item count is always the number
 * of streamers plus one. setStreamers fills items, view types are chosen by comparing the position
 * against items.size(), and binding loads the best-ranked avatar picture, the name and the live
 * border state. Clicks go to TopStreamersCallback: live tiles report their position, other tiles
 * report the UserItem or ChannelItem read back from the view tag, and the all tile calls
 * onAllClick.
 */
package ru.ok.streamer.ui.movies.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.data.model.photo.Avatar;
import api.data.model.photo.AvatarSize;
import api.data.model.photo.PictureSize;
import api.data.model.stream.items.ChannelItem;
import api.data.model.stream.items.StreamerInfo;
import api.data.model.stream.items.StreamerItem;
import api.data.model.stream.items.UserItem;

import ru.ok.live.R;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class TopStreamersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Display order of the streamer tiles; the click handler indexes it by adapter position, so it
     * must match what was last notified.
     */
    final List<StreamerItem> items = new ArrayList<>();
    /**
     * Rank of each picture size, used only by pickAvatarUrl, where the smallest number wins; the
     * lookup result is unboxed to an int, so every size an avatar carries needs an entry.
     */
    private static final Map<PictureSize, Integer> viewTypes = new HashMap<>();

    static {
        viewTypes.put(PictureSize.PIC_FULL, 1);
        viewTypes.put(PictureSize.PIC_320_MIN, 2);
        viewTypes.put(PictureSize.PIC_240_MIN, 3);
        viewTypes.put(PictureSize.PIC_640x480, 4);
        viewTypes.put(PictureSize.PIC_190x190, 5);
        viewTypes.put(PictureSize.PIC_1024x768, 6);
        viewTypes.put(PictureSize.PIC_180_MIN, 7);
        viewTypes.put(PictureSize.PIC_128x128, 8);
        viewTypes.put(PictureSize.PIC_128_MIN, 9);
        viewTypes.put(PictureSize.PIC_1, 10);
        viewTypes.put(PictureSize.PIC_2, 11);
        viewTypes.put(PictureSize.PIC_3, 12);
        viewTypes.put(PictureSize.PIC_50x50, 13);
        viewTypes.put(PictureSize.UNABLE, 14);
    }

    private final TopStreamersCallback listener;

    public TopStreamersListAdapter(TopStreamersCallback listener) {
        this.listener = listener;
    }

    /**
     * Linear scan over PlayerActivity.openedMovieIds. A null userId never matches.
     */
    private boolean isInPlayerList(String userId) {
        for (String id: PlayerActivity.openedMovieIds) {
            if (id.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == R.id.view_type_top_streamers) {
            View c = inflater.inflate(R.layout.item_top_streamers_header, parent, false);

            final StreamerHolder holder = new StreamerHolder(c);
            // The handler reads the holder's position at click time instead of capturing it at
            // creation, because a holder is rebound to different positions as it is recycled.
            holder.setClickListener(v -> {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the holder is not bound to a current position, for example
                // after notifyDataSetChanged and before the next layout; indexing items with it
                // would throw.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Live tiles report the view and position; other tiles report the model stored in
                // the tag by onBindViewHolder, and anything that is not a UserItem is treated as a
                // ChannelItem.
                if (items.get(pos).info.isLive) {
                    listener.onItemClick(holder.itemView, pos);
                } else {
                    if (null != listener) {
                        StreamerItem item = (StreamerItem) v.getTag(R.id.tag_user);
                        if (item instanceof UserItem) {
                            listener.onUserClick((UserItem) item);
                        } else {
                            listener.onChannelClick((ChannelItem) item);
                        }
                    }
                }
            });
            return holder;
        } else {
            View c = inflater.inflate(R.layout.item_top_streamers_header_all, parent, false);

            // The all tile has no bound data, so its click needs nothing but the callback.
            return new AllHeaderHolder(c, v -> {
                if (null != listener) {
                    listener.onAllClick();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 streamers, positions 0 and 1 are streamer tiles and position 2 is the all tile.
        return position < items.size() ? R.id.view_type_top_streamers : R.id.view_type_top_streamers_all;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The all tile has nothing to bind and is not a StreamerHolder, so it must return before
        // the cast below.
        if (position >= items.size()) {
            return;
        }
        StreamerItem item = items.get(position);
        // This tag is what the click handler reads back for non-live tiles.
        holder.itemView.setTag(R.id.tag_user, item);

        StreamerHolder sh = (StreamerHolder) holder;
        Avatar avatar = item.avatar;
        if (avatar != null) {
            String pic = pickAvatarUrl(avatar);
            sh.avatarView.loadWithPlaceholder(pic, R.drawable.ic_profile_empty);
            sh.nameView.setText(avatar.getName());
        } else {
            // Without an avatar the image load gets a null url and the name is cleared, so a
            // recycled view does not keep the previous streamer's picture or name.
            sh.avatarView.loadWithPlaceholder(null, R.drawable.ic_profile_empty);
            sh.nameView.setText(null);
        }

        StreamerInfo si = item.info;
        boolean isOn = si.isLive;
        // Offline streamers always pass false for mayPlay without scanning the opened id list.
        sh.setState(isOn, isOn ? isInPlayerList(si.id): false);
    }

    // url of the picture with the lowest rank in viewTypes
    private String pickAvatarUrl(Avatar avatar) {
        String pic = null;
        // Starting above every rank in viewTypes (1 to 14) means the first picture always wins its
        // comparison. For pictures PIC_640x480 (rank 4) and PIC_50x50 (rank 13), rank 4 is kept
        // and its url returned; a null or empty picture list returns null.
        int pixVt = 1000;
        List<AvatarSize> pics = avatar.getPictures();
        if (pics != null) {
            for (AvatarSize size : pics) {
                int vt = viewTypes.get(size.size);
                if (vt < pixVt) {
                    pixVt = vt;
                    pic = size.url;
                }
            }
        }
        return pic;
    }

    /**
     * The second argument is placed first, then the first argument: setStreamers([B, C], [A])
     * gives items A, B, C.
     */
    public void setStreamers(List<StreamerItem> streamers, List<StreamerItem> liveStreamers) {
        this.items.clear();
        this.items.addAll(liveStreamers);
        this.items.addAll(streamers);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the trailing all tile, which is present even when items is empty.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public class StreamerHolder extends RecyclerView.ViewHolder {
        public final ImageGlideUrlView avatarView;
        private final View borderView;
        private final View liveView;
        public final TextView nameView;

        public StreamerHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            borderView = itemView.findViewById(R.id.border);
            liveView = itemView.findViewById(R.id.live);
            nameView = itemView.findViewById(R.id.name);
        }

        private void setClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        public void setState(boolean hasLive, boolean mayPlay) {
            if (hasLive) {
                liveView.setVisibility(View.VISIBLE);
                borderView.setVisibility(View.VISIBLE);
                // A live streamer whose id is in the opened list gets the inactive border; any
                // other live streamer gets the active one.
                borderView.setBackgroundResource(mayPlay ? R.drawable.top_streamer_inactive : R.drawable.top_streamer_active);
            } else {
                // Offline tiles hide both the border and the live badge, so a recycled view does
                // not keep a previous live state.
                borderView.setVisibility(View.GONE);
                liveView.setVisibility(View.GONE);
            }
        }
    }

    static class AllHeaderHolder extends RecyclerView.ViewHolder {
        public AllHeaderHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);
        }
    }

    public interface TopStreamersCallback {
        void onItemClick(View view, int position);

        void onChannelClick(ChannelItem channel);

        void onUserClick(UserItem user);

        void onAllClick();
    }

}
