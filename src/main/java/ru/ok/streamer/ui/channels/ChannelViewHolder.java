/*
 * Row holder for a channel in a list, plus static binders that fill a holder from either a
 * GroupItem or a StreamerGroup. Both binders set the location line from country and city, hiding
 * it when there is nothing to show. They then share bindStats for the subscriber and view counts
 * and the subscribe button's look. The same click listener is attached to the whole row and to the
 * subscribe button, so callers tell them apart by the clicked view.
 */
package ru.ok.streamer.ui.channels;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.android.util2.NumberFormatter;
import ru.ok.live.R;
import ru.ok.model.Location2;
import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class ChannelViewHolder extends RecyclerView.ViewHolder {

    public final ImageView subscribeButton;
    public final TextView nameView;
    public final TextView locationView;
    public final ImageGlideUrlView avatarView;
    public final TextView subscribersView;
    public final TextView viewersView;

    /**
     * One formatter shared by all holders and binders.
     */
    private static NumberFormatter numberFormatter = new NumberFormatter();

    public ChannelViewHolder(View itemView, View.OnClickListener onClickListener) {
        super(itemView);

        avatarView = (ImageGlideUrlView) itemView.findViewById(R.id.avatar);
        nameView = (TextView) itemView.findViewById(R.id.name);
        subscribersView = (TextView) itemView.findViewById(R.id.subscribers);
        subscribeButton = (ImageView) itemView.findViewById(R.id.subscribe);
        subscribeButton.setOnClickListener(onClickListener);
        locationView = (TextView) itemView.findViewById(R.id.location);
        viewersView = (TextView) itemView.findViewById(R.id.viewers);
        itemView.setOnClickListener(onClickListener);
    }

    private static void bindStats(Resources resources, ChannelViewHolder holder, Channel2 channel) {
        // A null channel shows zero for both counts and the not-subscribed button.
        boolean isFollowing = channel != null && channel.subscribed;
        int subscribersCount = channel != null ? channel.subscribersCount : 0;
        final String subscribers = numberFormatter.format(subscribersCount);

        int viewersCount = channel != null ? channel.viewsCount : 0;
        final String viewers = numberFormatter.format(viewersCount);

        holder.subscribersView.setText(subscribers);
        holder.viewersView.setText(viewers);
        // Both the icon and the background are set in each branch, since a recycled holder may
        // carry the other state from a previous item.
        if (isFollowing) {
            holder.subscribeButton.setImageResource(R.drawable.ic_subscribe_done);
            holder.subscribeButton.setBackgroundResource(R.drawable.ic_subscribe_done_background);
        } else {
            holder.subscribeButton.setImageResource(R.drawable.ic_subscribe_plus);
            holder.subscribeButton.setBackgroundResource(R.drawable.ic_subscribe_plus_background);
        }
    }

    public static void bindChannel(Resources resources, ChannelViewHolder holder, GroupItem channel) {
        SimpleUser user = channel.getGroup();

        // The location shows only when the group has a city, so a country alone leaves the line
        // hidden, unlike bindChannelInfo, which uses whatever location object it has.
        if (user.city != null) {
            bindLocation(holder, user.country, user.city);
        } else {
            holder.locationView.setVisibility(View.GONE);
        }

        bindStats(resources, holder, channel.channel);
    }

    public static void bindChannelInfo(Resources resources, ChannelViewHolder holder, StreamerGroup item) {
        // Falls back to null when the item or its user is missing, which hides the location line.
        Location2 location = item != null && item.getUser() != null ? item.getUser().location : null;

        if (location != null) {
            bindLocation(holder,
                    location != null ? location.country : null,
                    location != null ? location.city : null);
        } else {
            holder.locationView.setVisibility(View.GONE);
        }

        bindStats(resources, holder, item.channel);
    }

    /**
     * Joins the non-empty parts as "country, city": country A and city B give "A, B", and only B
     * gives "B"; if both are empty the line is hidden.
     */
    private static void bindLocation(ChannelViewHolder holder, String country, String city) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(country)) {
            builder.append(country);
        }

        if (!TextUtils.isEmpty(city)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(city);
        }

        if (!TextUtils.isEmpty(builder.toString())) {
            holder.locationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(builder.toString());
        } else {
            holder.locationView.setVisibility(View.GONE);
        }
    }
}
