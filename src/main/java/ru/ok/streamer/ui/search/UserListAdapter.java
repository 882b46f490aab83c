/*
 * Binds found users into channel rows and turns taps into either a subscribe or unsubscribe
 * request or opening that user's profile. setData replaces both the user list and the follow
 * states held in the inherited relations map, which is keyed by user id. Binding tags the row and
 * its button with the user so onClick can read it back. Subscribing without an auth token starts
 * session creation instead.
 */
package ru.ok.streamer.ui.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ok.model.User;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.ui.channels.ChannelViewHolder;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog.LogCategory;

import ru.ok.live.R;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;

public final class UserListAdapter extends BaseSearchAdapter {

    private final Activity activity;
    private final SubscriptionListener listener;
    private final List<User> users = new ArrayList<>();
    private final String currentUserId;

    public UserListAdapter(Activity activity, SubscriptionListener listener, String currentUserId) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.currentUserId = currentUserId;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        User user = users.get(position);
        // Both tags are read back in onClick, which serves row and button alike.
        holder.itemView.setTag(R.id.tag_user, user);
        holder.subscribeButton.setTag(R.id.tag_user, user);
        setVisibilityForUser(holder.subscribeButton, user, this.currentUserId);
        holder.nameView.setText(user.getName());
        holder.avatarView.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        bindUser(user, holder);
    }

    @Override
    public void onClick(View view) {
        User owner = (User) view.getTag(R.id.tag_user);
        String ownerId = owner.uid;
        // The view id tells a subscribe-button tap from a tap on the row itself.
        if (view.getId() == R.id.subscribe) {
            // Without a token, session creation is started and the listener is not called.
            if (AccountUtils.hasNoAuthToken(view.getContext())) {
                SessionLauncher.startSessionCreateForResult(activity, true, 0);
                return;
            }
            Channel2 state = relations.get(ownerId);
            // A user with no follow state counts as not subscribed, so the tap goes to
            // onSubscribe.
            boolean follow = state == null || !state.subscribed;
            if (follow) {
                listener.onSubscribe(ownerId);
            } else {
                listener.onUnsubscribe(ownerId);
            }
        } else {
            ClickStats.logClick(LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.search);
            UserProfileActivity.startWithoutSubscribers(activity, ownerId, owner);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public static void setVisibilityForUser(View view, User user, String currentUserId) {
        // TextUtils.equals is null-safe; if both currentUserId and uid are null they count as
        // equal, so the button is hidden.
        boolean needHide = TextUtils.equals(currentUserId, user.uid);
        if (needHide) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null argument clears that part of the data, and the whole list is then redrawn.
     */
    public void setData(@Nullable List<User> newUsers, @Nullable Map<String, Channel2> followStates) {
        users.clear();
        if (newUsers != null) {
            users.addAll(newUsers);
        }
        relations.clear();
        if (followStates != null) {
            relations.putAll(followStates);
        }
        notifyDataSetChanged();
    }

    public interface SubscriptionListener {
        void onSubscribe(String userId);

        void onUnsubscribe(String userId);
    }
}
