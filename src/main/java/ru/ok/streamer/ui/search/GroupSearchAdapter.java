/*
 * Shows group search results and routes their clicks. setData replaces both the group list and the
 * uid-to-channel map, then redraws every row. Binding tags the row and its subscribe button with
 * the group id. onClick reads that id back to either open the group profile or toggle the
 * subscription through the listener. Anonymous accounts that press subscribe are sent to the
 * session launcher instead.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ok.live.R;
import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;

public final class GroupSearchAdapter extends BaseSearchAdapter {
    private Activity activity;
    public interface GroupActionListener {
        void onSubscribeGroup(String groupId);

        void onUnsubscribeGroup(String groupId);
    }

    private final GroupActionListener listener;
    private final List<SimpleUser> groups = new ArrayList<>();

    public GroupSearchAdapter(Activity activity, GroupActionListener listener) {
        super(activity);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        final SimpleUser group = groups.get(position);
        // The same id is stored on both views because onClick may receive either one and reads the
        // tag without checking which.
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

    public void setData(List<SimpleUser> groups, Map<String, Channel2> relations) {
        this.groups.clear();
        // A null list just leaves the adapter empty rather than failing.
        if (groups != null)
            this.groups.addAll(groups);
        this.relations.clear();
        if (relations != null)
            this.relations.putAll(relations);

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        String groupId = (String) v.getTag(R.id.tag_group_id);
        if (v.getId() == R.id.subscribe) {
            boolean accAnonym = AccountUtils.isAnonymous(v.getContext());
            if(accAnonym) {
                SessionLauncher.launch(activity, true, 0);
                return;
            }
            Channel2 info = relations.get(groupId);
            // A group with no channel info counts as not subscribed, so pressing the button
            // subscribes to it.
            boolean subscribed = info != null && info.subscribed;
            if (subscribed)
                listener.onUnsubscribeGroup(groupId);
            else
                listener.onSubscribeGroup(groupId);
        } else {
            // Any click that is not on the subscribe button, such as on the row itself, opens the
            // group profile.
            GroupProfileActivity.open(v.getContext(), groupId);
        }

    }

}
