/*
 * Shows user search results and turns taps into sign-in, subscription changes or opening a
 * profile. setData replaces the user list and the per-id channel states together and redraws.
 * bindViewHolder tags each row and its subscribe button with the whole User, and onClick reads
 * that object back, forwarding subscription changes to the UserActionListener and opening the
 * profile itself. The follow button is hidden on the current user's own row.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

public final class SearchUsersAdapter extends SearchAdapter {

    private final List<User> users = new ArrayList<>();

    private final Activity activity;

    private final UserActionListener listener;
    private final String currentUserId;

    public SearchUsersAdapter(Activity activity, UserActionListener listener, String currentUserId) {
        super(activity);

        this.activity = activity;
        this.listener = listener;
        this.currentUserId = currentUserId;
    }

    @Override
    public void bindViewHolder(ChannelViewHolder holder, int position) {
        User user = users.get(position);
        // The whole User is tagged, not just its id, because onClick also hands it to the profile
        // screen.
        holder.itemView.setTag(R.id.tag_user, user);
        holder.subscribeButton.setTag(R.id.tag_user, user);
        updateFollowVisibility(holder.subscribeButton, user, currentUserId);
        holder.nameView.setText(user.getName());
        holder.avatarView.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        bindUser(user, holder);
    }

    /**
     * Hides the button when the ids match under TextUtils.equals, which also counts two nulls as
     * equal; e.g. with currentUserId "42" only the row whose uid is "42" loses the button.
     */
    public static void updateFollowVisibility(View btFollow, User user, String currentUserId) {
        if (TextUtils.equals(currentUserId, user.uid)) {
            btFollow.setVisibility(View.GONE);
        } else {
            btFollow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onClick(View view) {
        User user = (User) view.getTag(R.id.tag_user);
        String userId = user.uid;
        if (view.getId() == R.id.subscribe) {
            // Without an account the user has to sign in before subscribing
            if (AccountUtils.isAuthTokenEmpty(view.getContext())) {
                SessionLauncher.startSessionCreateForResult(activity, true, 0);
                return;
            }
            // A user with no entry in states counts as not subscribed, so the tap sends
            // onSubscribe.
            Channel2 userState = states.get(userId);
            boolean isSubscribed = userState != null && userState.subscribed;
            if (isSubscribed) {
                listener.onUnsubscribe(userId);
            } else {
                listener.onSubscribe(userId);
            }
        } else {
            // The click is logged, with search as its source, before the profile opens.
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.search);

            UserProfileActivity.startWithoutSubscribers(activity, userId, user);
        }
    }

    /**
     * A null for either argument leaves that collection empty rather than failing; list and states
     * are replaced in one call before the redraw.
     */
    public void setData(List<User> data, Map<String, Channel2> channels) {
        users.clear();
        if (data != null) {
            users.addAll(data);
        }
        states.clear();
        if (channels != null) {
            states.putAll(channels);
        }
        notifyDataSetChanged();
    }

    public interface UserActionListener {

        void onSubscribe(String userId);

        void onUnsubscribe(String userId);
    }
}
