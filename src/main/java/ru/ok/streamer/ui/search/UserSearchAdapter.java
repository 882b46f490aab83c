/*
 * Shows user search results and routes their clicks. setData replaces the user list and the
 * uid-to-channel map, then redraws. Binding stores the whole User on the row and its subscribe
 * button, and hides the button on the current user's own row. onClick reads the User back to
 * either open their profile or toggle the subscription through the listener. Anonymous accounts
 * that press subscribe are sent to the session launcher instead.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ok.live.R;
import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

public final class UserSearchAdapter extends BaseSearchAdapter {

    public interface UserActionListener {

        void onSubscribeUser(String userId);

        void onUnsubscribeUser(String userId);
    }

    private final UserActionListener listener;
    private final List<User> users = new ArrayList<>();
    private final String currentUserId;
    private final Activity activity;



    public UserSearchAdapter(Activity activity, UserActionListener listener, String currentUserId) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.currentUserId = currentUserId;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        final User user = users.get(position);
        // The full User object, not just its id, is tagged because opening the profile passes the
        // whole user along.
        holder.itemView.setTag(R.id.tag_user, user);
        holder.subscribeButton.setTag(R.id.tag_user, user);
        hideIfSelf(holder.subscribeButton, user, currentUserId);
        holder.nameView.setText(user.getName());
        holder.avatarView.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        bindUser(user, holder);
    }

    /**
     * Visibility is set in both branches because recycled holders keep the previous row's state.
     * For example, a button hidden on the current user's row would stay hidden when that holder is
     * reused for someone else. TextUtils.equals treats two nulls as equal.
     */
    public static void hideIfSelf(View view, User user, String currentUserId) {
        if(TextUtils.equals(currentUserId, user.uid)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onClick(View v) {
        User user = (User) v.getTag(R.id.tag_user);
        String userId = user.uid;
        if (v.getId() == R.id.subscribe) {
            boolean accAnonym = AccountUtils.isAnonymous(v.getContext());
            if(accAnonym) {
                SessionLauncher.launch(activity, true, 0);
                return;
            }
            Channel2 info = relations.get(userId);
            // Missing channel info counts as not subscribed, so the press subscribes.
            boolean subscribed = info != null && info.subscribed ;
            if (subscribed)
                listener.onUnsubscribeUser(userId);
            else
                listener.onSubscribeUser(userId);
        } else {
            // A row click logs a profile-open event attributed to search, then starts the profile
            // without subscribers.
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR,
                                ClickStats.ClickParam.open_user_profile_full,
                                VideoSource.search);
            UserProfileActivity.startWithoutSubscribers(activity, userId, user);
        }
    }

    public void setData(List<User> users, Map<String, Channel2> relations) {
        this.users.clear();
        if (users != null)
            this.users.addAll(users);
        this.relations.clear();
        if (relations != null)
            this.relations.putAll(relations);

        notifyDataSetChanged();
    }
}
