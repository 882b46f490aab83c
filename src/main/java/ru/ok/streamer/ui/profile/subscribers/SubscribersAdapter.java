/*
 * Holds the subscriber rows for the list and binds each one to a ChannelViewHolder with name,
 * avatar, follow button and channel info. Each row's views carry their StreamerGroup as a tag, so
 * a click can find its item without a position lookup. Follow clicks without a login start the
 * session flow; otherwise clicks go to the SubscriberActionListener. The list is replaced whole by
 * submitItems, and a single row is swapped by replaceItem.
 */
package ru.ok.streamer.ui.profile.subscribers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.list.ItemsReceiver;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.streamer.ui.search.SearchUsersAdapter;

public class SubscribersAdapter extends RecyclerView.Adapter implements ItemsReceiver<StreamerGroup> {

    private final Activity activity;
    private final SubscribersAdapter.SubscriberActionListener listener;
    private final List<StreamerGroup> items;

    public SubscribersAdapter(final Activity activity, final SubscribersAdapter.SubscriberActionListener listener) {
        items = new ArrayList<>();
        this.activity = activity;
        this.listener = listener;
    }

    public ChannelViewHolder createUserViewHolder(final ViewGroup parent, final int viewType) {

        // Every position uses this one layout and holder type, matching the single constant
        // returned by getItemViewType.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_search_user, parent, false);
        return new ChannelViewHolder(itemView, v -> handleClick(itemView, v));
    }

    /**
     * The clicked view's tag is set in bindUser, so this works only for views bound there. The
     * subscribe button has its own id; any other clicked view opens the profile.
     */
    private void handleClick(final View itemView, final View view) {
        StreamerGroup subscriber = (StreamerGroup) view.getTag(R.id.tag_user);
        if (view.getId() == R.id.subscribe) {
            // With an empty auth token, the toggle is not sent to the listener, and session
            // creation is started for a result with request code 0.
            if (AccountUtils.isAuthTokenEmpty(itemView.getContext())) {
                SessionLauncher.startSessionCreateForResult(activity, true, 0);
            } else {
                listener.onToggleSubscription(subscriber);
            }
        } else {
            listener.onOpenProfile(subscriber);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createUserViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindUser((ChannelViewHolder) holder, position);
    }

    public void bindUser(final ChannelViewHolder holder, final int position) {
        StreamerGroup subscriber = items.get(position);
        // The tag goes on both the row and the subscribe button, so handleClick can read the
        // subscriber whichever of the two was clicked.
        holder.itemView.setTag(R.id.tag_user, subscriber);
        holder.subscribeButton.setTag(R.id.tag_user, subscriber);
        // Whether the follow button shows depends on the row's user and the signed-in user id, as
        // decided in SearchUsersAdapter.
        SearchUsersAdapter.updateFollowVisibility(holder.subscribeButton, subscriber.getUser(), AccountUtils.getUserId(holder.itemView.getContext()));
        holder.nameView.setText(subscriber.getUser().getName());
        holder.avatarView.loadUrl(subscriber.getUser().getPicUrl(), R.drawable.ic_profile_empty);
        ChannelViewHolder.bindChannelInfo(activity.getResources(), holder, subscriber);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void submitItems(List<StreamerGroup> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The item is found with indexOf, so StreamerGroup.equals decides the match. When nothing
     * matches, the error is logged and the list stays as it is.
     */
    public void replaceItem(StreamerGroup oldUser, StreamerGroup newUser) {
        final int pos = items.indexOf(oldUser);
        if (pos == -1) {
            DebugLog.error("sync problems");
            return;
        }
        items.set(pos, newUser);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        return R.id.view_type_search_user_result;
    }

    /**
     * Both callbacks run on whatever thread delivered the click; the implementer decides where the
     * work happens.
     */
    public interface SubscriberActionListener {
        void onToggleSubscription(StreamerGroup User);
        void onOpenProfile(StreamerGroup User);
    }

}
