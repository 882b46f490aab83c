/*
 * Shows subscribed channels in a RecyclerView, one row per user or group owner, and sends clicks
 * to a SubscriptionItemListener. bindHolder stores each item as a tag on both the row and its
 * subscribe button, so the shared click handler can get it back from whichever view was clicked. A
 * subscribe click with no auth token opens session creation instead of the listener. submitItems
 * replaces the whole list, and replaceItem swaps one entry in place after a toggle.
 */
package ru.ok.streamer.ui.profile.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.model.Profile;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.list.ItemsReceiver;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.streamer.ui.search.SearchUsersAdapter;

public class SubscriptionsAdapter extends RecyclerView.Adapter
  implements ItemsReceiver<FeedItem> {

    private final Activity activity;
    private final SubscriptionItemListener listener;
    private final List<FeedItem> items = new ArrayList<>();

    public SubscriptionsAdapter(Activity activity, SubscriptionItemListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChannelViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.item_search_user, parent, false);
        // The lambda receives the clicked view. onItemClick also gets the row view so it can read
        // its context for the auth check.
        return new ChannelViewHolder(view, view1 -> onItemClick(view, view1)) {
            @Override
            public String toString() {
                return "STRM-467 subscriptions" + super.toString();
            }
        };
    }

    /**
     * The item is read from the clicked view's tag, which bindHolder sets on both the row and the
     * subscribe button. Any view other than the subscribe button counts as opening the owner's
     * profile.
     */
    private void onItemClick(View v, View view) {
        FeedItem user = (FeedItem) view.getTag(R.id.tag_user);

        if (view.getId() == R.id.subscribe) {
            if (AccountUtils.isAuthTokenEmpty(v.getContext())) {
                SessionLauncher.startSessionCreateForResult(activity, true, 0);
            } else {
                // Any item that is not a StreamerGroup is cast to GroupItem, matching the two
                // types ChannelToggler supports.
                if (user instanceof StreamerGroup) {
                    listener.onUserSubscribeClicked((StreamerGroup) user);
                } else {
                    listener.onGroupSubscribeClicked((GroupItem) user);
                }
            }
        } else {
            if (user instanceof StreamerGroup) {
                listener.onUserOpened((StreamerGroup) user);
            } else {
                listener.onGroupOpened((GroupItem) user);
            }
        }
    }

    public void bindHolder(ChannelViewHolder holder, int position) {
        FeedItem item = items.get(position);
        holder.itemView.setTag(R.id.tag_user, item);

        holder.subscribeButton.setTag(R.id.tag_user, item);

        if (item instanceof StreamerGroup) {
            StreamerGroup user = (StreamerGroup) item;

            // For users, the follow button's visibility depends on the signed-in user's id
            // compared with the owner. The group branch always shows the button.
            String myUserId = AccountUtils.getUserId(holder.itemView.getContext());
            SearchUsersAdapter.updateFollowVisibility(holder.subscribeButton, user.getUser(), myUserId);
            ChannelViewHolder.bindChannelInfo(activity.getResources(), holder, user);
        } else {
            GroupItem group = (GroupItem) item;
            holder.subscribeButton.setVisibility(View.VISIBLE);
            ChannelViewHolder.bindChannel(activity.getResources(), holder, group);
        }

        // Users and groups both expose a Profile, so the name and avatar are bound the same way
        // for both row types.
        Profile owner = item instanceof StreamerGroup ? ((StreamerGroup) item).getUser() : ((GroupItem) item).getGroup();
        holder.nameView.setText(owner.getName());
        holder.avatarView.loadUrl(owner.getPhotoUrl(), R.drawable.ic_profile_empty);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so onCreateViewHolder always inflates the same layout.
        return R.id.view_type_search_user_result;
    }

    @Override
    public void submitItems(List<FeedItem> feedItems) {
        // The list is cleared and refilled rather than diffed. This fits a view model that always
        // emits the full accumulated list.
        this.items.clear();
        this.items.addAll(feedItems);

        notifyDataSetChanged();
    }

    /**
     * indexOf matches by equals against the item that was toggled. If the list was replaced
     * meanwhile and the old item is gone, the update is logged and dropped.
     */
    public void replaceItem(FeedItem old, FeedItem replace) {
        int index = items.indexOf(old);
        if (index == -1) {
            DebugLog.error("sync problems");
            return;
        }
        items.set(index, replace);
        notifyDataSetChanged();
    }

    public interface SubscriptionItemListener {
        void onUserOpened(StreamerGroup user);

        void onGroupOpened(GroupItem group);

        void onUserSubscribeClicked(StreamerGroup user);

        void onGroupSubscribeClicked(GroupItem group);
    }

}
