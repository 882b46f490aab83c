/*
 * Shows group search results as rows and turns taps into actions. setData replaces the group list
 * and the per-id channel states together and redraws. bindViewHolder tags each row and its
 * subscribe button with the group uid, and onClick reads that tag back to choose between sign-in,
 * subscribe, unsubscribe and opening the profile. Subscription taps only reach the
 * GroupActionListener, and onClick never changes states itself, so the shown state changes only on
 * a later setData.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;

public final class SearchGroupsAdapter extends SearchAdapter {

    private final List<SimpleUser> groups = new ArrayList<>();

    private final GroupActionListener listener;

    private Activity activity;

    public SearchGroupsAdapter(Activity activity, GroupActionListener listener) {
        super(activity);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void bindViewHolder(ChannelViewHolder holder, int position) {
        SimpleUser group = groups.get(position);
        // Both views carry the uid under the same key, so one onClick serves either of them.
        holder.itemView.setTag(R.id.tag_group_id, group.uid);
        holder.subscribeButton.setTag(R.id.tag_group_id, group.uid);
        holder.nameView.setText(group.getName());
        holder.avatarView.loadUrl(group.getPhotoUrl(), R.drawable.ic_group_empty);
        bindGroup(group, holder);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * A null for either argument leaves that collection empty rather than failing; e.g.
     * setData(three groups, null) shows three rows, each counted as unsubscribed.
     */
    public void setData(List<SimpleUser> data, Map<String, Channel2> channels) {
        groups.clear();
        if (data != null) {
            groups.addAll(data);
        }
        states.clear();
        if (channels != null) {
            states.putAll(channels);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        String groupId = (String) view.getTag(R.id.tag_group_id);
        if (view.getId() == R.id.subscribe) {
            // Without an account the user has to sign in before subscribing
            if (AccountUtils.isAuthTokenEmpty(view.getContext())) {
                SessionLauncher.startSessionCreateForResult(activity, true, 0);
                return;
            }
            // A group with no entry in states counts as not subscribed, so the tap sends
            // subscribe.
            Channel2 groupState = states.get(groupId);
            boolean isSubscribed = groupState != null && groupState.subscribed;
            if (isSubscribed) {
                listener.unsubscribe(groupId);
            } else {
                listener.subscribe(groupId);
            }
        } else {
            // Any tagged view other than the subscribe button opens the group's profile.
            GroupProfileActivity.open(view.getContext(), groupId);
        }
    }

    public interface GroupActionListener {
        void subscribe(String groupId);

        void unsubscribe(String groupId);
    }
}
