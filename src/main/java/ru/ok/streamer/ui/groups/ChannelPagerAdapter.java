/*
 * Supplies the ViewPager pages for a user's own profile and the groups they belong to, each shown
 * as a round avatar. setData rebuilds the channel list, with the user first and the groups after,
 * then forces every page to be rebuilt. instantiateItem inflates the given layout, which must
 * contain a FrameLayoutWithPosition with id scale_anchor and an ImageViewWithPosition with id
 * avatar. The add-photo button is optional. It also writes the page index into the scale anchor,
 * which TransformingPageListener reads to compute each page's scroll offset. Avatar and add-photo
 * clicks both go to one ChannelClickListener.
 */
package ru.ok.streamer.ui.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.GroupList;
import ru.ok.streamer.ui.UiUtils;

public final class ChannelPagerAdapter extends PagerAdapter {

    /**
     * Index 0 is always the user's own channel after setData; group channels follow in the order
     * of the group list.
     */
    private final List<Channel> channels = new ArrayList<>();
    private final boolean addPhotoEnabled;
    private final Context context;
    private final int itemLayoutRes;
    /**
     * -1 means setItemSize was never called, and instantiateItem then leaves the layout's own size
     * alone; values are in dp and only affect pages created afterwards.
     */
    private int itemHeight = -1;
    private int itemWidth = -1;
    private LayoutInflater inflater;

    final ChannelClickListener clickListener;


    public ChannelPagerAdapter(Context context, boolean addPhotoEnabled, ChannelClickListener clickListener, int itemLayoutRes) {
        this.context = context;
        this.addPhotoEnabled = addPhotoEnabled;
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);
        this.itemLayoutRes = itemLayoutRes;
    }

    public void setItemSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate all
        // pages, so a new setData never leaves stale avatars.
        return POSITION_NONE;
    }

    public String getChannelId(int pos) {
        return channels.get(pos).id;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Channel channel = channels.get(position);
        final String avatarUrl = channel.getAvatarUrl();
        // The listener captures this page's position and channel, so a click reports the page it
        // was created for.
        View.OnClickListener onClick = (v) ->  dispatchClick(avatarUrl,position,channel,v);

        View item = inflater.inflate(itemLayoutRes, container, false);
        FrameLayoutWithPosition scaleAnchor = (FrameLayoutWithPosition) item.findViewById(R.id.scale_anchor);

        View addPhotoBtn = item.findViewById(R.id.btn_add_photo);
        if (addPhotoBtn != null) {
            if (addPhotoEnabled) {
                addPhotoBtn.setOnClickListener(onClick);
                addPhotoBtn.setVisibility(View.VISIBLE);
            } else {
                addPhotoBtn.setVisibility(View.GONE);
            }
        }
        ImageViewWithPosition userAvatar = (ImageViewWithPosition) item.findViewById(R.id.avatar);

        // itemWidth sets both the width and the height of the square anchor, and itemHeight
        // becomes its bottom margin, each converted from dp to pixels.
        if (itemWidth != -1) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scaleAnchor.getLayoutParams();
            layoutParams.width = layoutParams.height = UiUtils.dpToPx(context, itemWidth);
            layoutParams.bottomMargin = UiUtils.dpToPx(context, itemHeight);
        }
        if (channel.user != null) {
            userAvatar.loadUrl( avatarUrl, R.drawable.ic_profile_empty);
        } else if (channel.group != null) {
            userAvatar.loadUrl( avatarUrl, R.drawable.ic_group_empty);
        } else {
            // Each channel built by setData has a user or a group, so this branch only trips on a
            // Channel constructed elsewhere with both null.
            throw new RuntimeException("user == null && group == null");
        }
        userAvatar.setOnClickListener(onClick );
        // TransformingPageListener subtracts the current scroll position from this value to decide
        // how much to fade or scale the page.
        scaleAnchor.setPosition(position);
        container.addView(item);
        return item;
    }

    private void dispatchClick(String avatarUrl, int position, Channel channel, View v) {
        clickListener.clicked(v,avatarUrl, position, channel.user != null ,channel.id,channel);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // After removal, children from the removed index up to the end are retagged with their new
        // child index; e.g. removing position 2 when 3 children remain retags only child 2.
        if (position >= container.getChildCount() - 1) {
            for (int i = position; i < container.getChildCount(); ++i) {
                container.getChildAt(i).setTag(Integer.valueOf(i));
            }
        }
    }


    public void setData(final User user, final GroupList groupList) {
        channels.clear();
        // user must be non-null; its uid becomes the channel id of the first page.
        channels.add(new Channel(user.uid, user, null));
        if (groupList != null) {
            // A null groupList yields a single page holding only the user.
            for (final GroupItem item : groupList.items) {
                SimpleUser group = item.getGroup();
                channels.add(new Channel(group.uid, null, item));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * profile is true when the clicked channel is the user's own rather than a group.
     */
    public static interface ChannelClickListener {
        void clicked(View view,String avatarUrl, int position, boolean profile , String channelId, Channel channel);
    }

    /**
     * Exactly one of user and group is set by setData; getAvatarUrl throws and getTitle returns
     * null when neither is.
     */
    public class Channel {
        public final String id;
        public final User user;
        public final GroupItem group;

        public Channel(String id, User user, GroupItem group) {
            this.id = id;
            this.user = user;
            this.group = group;
        }

        @Override
        public String toString() {
            return "Channel{" +
                    "id='" + id + '\'' +
                    ", user=" + user +
                    ", group=" + group +
                    '}';
        }

        public String getAvatarUrl() {
            if (user != null) {
                return user.getPhotoUrl();
            } else if (group != null) {
                return group.getGroup().getPhotoUrl();
            } else {
                throw new IllegalStateException("user == null && group == null");
            }
        }

        public String getTitle() {
            if (user != null) {
                return user.getName();
            } else if (group != null) {
                return group.getGroup().getName();
            } else {
                return null;
            }
        }
    }

}
