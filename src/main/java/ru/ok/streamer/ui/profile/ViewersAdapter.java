/*
 * Lists viewers, each with a subscriber count and a subscribe toggle, followed by one summary row
 * for guests. setData fills the viewer list and merges channels keyed by owner id. Rows look these
 * channels up by the viewer's userId to get their count and button icon. Every row and button
 * shares the adapter as click listener and recovers its viewer from a view tag. After checking for
 * an auth token, the adapter passes subscribe, unsubscribe or open actions to
 * ViewerActionListener. updateSubscription edits the cached channel for one viewer and redraws
 * only that row.
 */
package ru.ok.streamer.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ok.android.util2.NumberFormatter;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public final class ViewersAdapter extends RecyclerView.Adapter<ViewersAdapter.ViewerHolder> implements View.OnClickListener {
    /**
     * Rows 0 to size-1 map to these viewers; the row after them, if present, is the guest row.
     */
    final List<UserInfo> viewers = new ArrayList<>();
    private final int viewersTotal;
    /**
     * Channels by their owner's id, the viewer's userId the lookups use.
     */
    final Map<String, Channel2> subscriptionStates = new HashMap<>();
    final String currentUserId;
    final ViewerActionListener listener;
    private final Activity activity;
    private NumberFormatter numberFormatter = new NumberFormatter();
    /**
     * True until the first setData call; while it holds, the list shows no rows.
     */
    private boolean loading = true;

    public ViewersAdapter(ViewerActionListener listener, int viewersTotal, Activity activity) {
        this.listener = listener;
        this.viewersTotal = viewersTotal;
        this.activity = activity;
        currentUserId = AccountUtils.getUserId(activity);
    }

    @Override
    public ViewerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_viewers, parent, false);
        return new ViewerHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewerHolder holder, int position) {
        // A position past the viewer list can only be the guest row, since getItemCount adds at
        // most one extra row.
        if (position >= viewers.size()) {
            bindGuest(holder);
        } else {
            final UserInfo viewer = viewers.get(position);
            // The row and its button both carry the viewer, so onClick can find it from whichever
            // view was tapped. bindGuest clears these tags because holders are reused.
            holder.itemView.setTag(R.id.tag_user, viewer);
            holder.subscribeButton.setTag(R.id.tag_user, viewer);
            holder.nameView.setText(viewer.getFullName());

            holder.avatarView.loadUrl(viewer.avatarUrl, R.drawable.ic_profile_empty);
            int subscribersCount = getSubscriberCount(viewer);
            Context context = holder.itemView.getContext();
            String line = context.getResources().getQuantityString(R.plurals.subscribers_count_line,
                    subscribersCount, numberFormatter.format(subscribersCount));

            holder.subscribersView.setText(line);
            // The current user's own row never shows a subscribe button. Visibility is set in both
            // branches because the holder may have been bound to another row before.
            if (!TextUtils.equals(viewer.userId, currentUserId)) {
                holder.subscribeButton.setVisibility(View.VISIBLE);
                if (isSubscribed(viewer)) {
                    holder.subscribeButton.setImageResource(R.drawable.ic_subscribe_done);
                    holder.subscribeButton.setBackgroundResource(R.drawable.ic_subscribe_done_background);
                } else {
                    holder.subscribeButton.setImageResource(R.drawable.ic_subscribe_plus);
                    holder.subscribeButton.setBackgroundResource(R.drawable.ic_subscribe_plus_background);
                }
            } else {
                holder.subscribeButton.setVisibility(View.GONE);
            }
        }
    }

    // The last row stands for the anonymous viewers and shows the total viewer count.
    private void bindGuest(ViewerHolder holder) {
        holder.itemView.setTag(R.id.tag_user, null);
        holder.subscribeButton.setTag(R.id.tag_user, null);
        holder.subscribeButton.setVisibility(View.GONE);
        holder.nameView.setText(R.string.guests_anonym);
        holder.avatarView.clearImage();
        holder.avatarView.setImageResource(R.drawable.ic_profile_empty);
        Context context = holder.itemView.getContext();
        // viewersTotal serves as both the quantity and the format argument, and unlike the viewer
        // rows it is not run through NumberFormatter.
        String line = context.getResources().getQuantityString(R.plurals.viewers_count, viewersTotal, viewersTotal);
        holder.subscribersView.setText(line);
    }

    private int getSubscriberCount(UserInfo viewer) {
        // A viewer with no channel entry shows 0 subscribers and, in isSubscribed, an unsubscribed
        // button.
        Channel2 channel = subscriptionStates.get(viewer.userId);
        return channel == null ? 0 : channel.subscribersCount;
    }

    private boolean isSubscribed(UserInfo viewer) {
        Channel2 channel = subscriptionStates.get(viewer.userId);
        return channel == null ? false : channel.subscribed;
    }

    @Override
    public int getItemCount() {
        // Example: 3 viewers and viewersTotal 10 give 4 rows, the fourth being the guest row.
        // viewersTotal 0 drops the guest row, and while loading there are no rows at all.
        return loading ? 0 : viewers.size() + (viewersTotal > 0 ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Viewers are replaced, but channels are merged into the map without clearing it. Entries from
     * earlier calls stay, and newer ones with the same ownerId overwrite them. A null viewer list
     * leaves the list empty; a null channel list leaves the map unchanged.
     */
    public void setData(List<UserInfo> viewers, List<Channel2> subscriptionStates) {
        loading = false;
        this.viewers.clear();
        if (viewers != null) {
            this.viewers.addAll(viewers);
        }
        if (subscriptionStates != null) {
            for (Channel2 channel : subscriptionStates) {
                this.subscriptionStates.put(channel.ownerId, channel);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        DebugLog.debug("");
        UserInfo viewer = (UserInfo) v.getTag(R.id.tag_user);
        // Only the guest row has no tag, so its taps end here.
        if (viewer == null) {
            return;
        }

        // Without an auth token, any tap on a viewer opens session creation for a result with
        // request code 0, and no listener is called.
        if (AccountUtils.isAuthTokenEmpty(v.getContext())) {
            SessionLauncher.startSessionCreateForResult(activity, true, 0);
            return;
        }

        // The button picks its action from the cached state. The cache changes only through
        // setData or updateSubscription, not here.
        if (v.getId() == R.id.subscribe) {
            if (isSubscribed(viewer)) {
                listener.onUnsubscribe(viewer);
            } else {
                listener.onSubscribe(viewer);
            }
        } else {
            listener.onViewerClick(viewer);
        }
    }

    public void updateSubscription(String userId, boolean subscribed) {
        // Only the first viewer with this userId is redrawn. A userId not in the list changes
        // nothing, not even the map.
        int position = -1;
        for (int x = 0; x < viewers.size(); x++) {
            if (TextUtils.equals(userId, viewers.get(x).userId)) {
                position = x;
                break;
            }
        }
        if (position < 0) {
            return;
        }
        Channel2 primary = subscriptionStates.get(userId);
        Channel2 updated;
        // With no cached channel, the count starts from 0, so subscribing shows 1 and
        // unsubscribing shows 0.
        if (primary == null) {
            updated = new Channel2(subscribed ? 1 : 0, subscribed);
        } else {
            // Getting the same state again returns early, so the count is not changed twice.
            if (primary.subscribed == subscribed) {
                return;
            }
            // Example: with 5 subscribers, subscribing gives 6 and unsubscribing gives 4; at 0,
            // unsubscribing stays at 0.
            updated = new Channel2(primary, subscribed ? primary.subscribersCount + 1 :
                    Math.max(0, primary.subscribersCount - 1), subscribed);
        }
        subscriptionStates.put(userId, updated);
        notifyItemChanged(position);
    }

    final class ViewerHolder extends RecyclerView.ViewHolder {
        final ImageGlideCircleView avatarView;
        final TextView nameView, subscribersView;
        final ImageView subscribeButton;

        public ViewerHolder(View view) {
            super(view);
            avatarView = (ImageGlideCircleView) view.findViewById(R.id.avatar);
            nameView = (TextView) view.findViewById(R.id.name);
            subscribersView = (TextView) view.findViewById(R.id.subscribers);
            subscribeButton = (ImageView) view.findViewById(R.id.subscribe);
            // Listeners are set once per holder; the viewer comes from the tags set at bind time.
            subscribeButton.setOnClickListener(ViewersAdapter.this);
            view.setOnClickListener(ViewersAdapter.this);
        }

        @Override
        public String toString() {
            return "STRM-467 ru.ok.streamer.ui.profile.ViewersAdapter " + super.toString();
        }
    }

    /**
     * Callbacks for taps on viewer rows. The adapter calls them only when an auth token is
     * present, and never for the guest row.
     */
    public interface ViewerActionListener {
        void onSubscribe(UserInfo viewer);

        void onUnsubscribe(UserInfo viewer);

        void onViewerClick(UserInfo viewer);
    }
}
