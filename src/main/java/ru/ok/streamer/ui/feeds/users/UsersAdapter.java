/*
 * Binds users to item_users rows showing the avatar and name. Each row stores its User as a view
 * tag, so one adapter-wide click handler can find the clicked user. A click by a viewer who is not
 * logged in opens session creation. Otherwise the click goes to the OnUserClickListener. setUsers
 * replaces the whole list and redraws.
 */
package ru.ok.streamer.ui.feeds.users;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.model.User;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

/***
 * shows users with avatar and name; a click is passed to the {@link OnUserClickListener}
 */

public class UsersAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private final Activity activity;
    /**
     * Filled only by copying in setUsers; callers' lists are not kept.
     */
    final List<User> users = new ArrayList<>();
    final OnUserClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((UserViewHolder) holder, position);
    }

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    public UsersAdapter(OnUserClickListener clickListener, Activity activity) {
        this.clickListener = clickListener;
        this.activity = activity;
    }

    public UserViewHolder inflateViewHolder(ViewGroup parent, int
            viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new UserViewHolder(inflater.inflate(R.layout.item_users, parent, false));
    }

    public void bindViewHolder(final UserViewHolder vh, int position) {
        // A position past the list binds an anonymous placeholder with a null tag, so onClick
        // ignores that row.
        if (position >= users.size()) {
            bindEmptyViewHolder(vh);
            return;
        }
        User item = users.get(position);
        // Read back in onClick to find which user was tapped.
        vh.itemView.setTag(R.id.tag_user, item);
        vh.name.setText(item.getName());
        vh.avatar.loadUrl(item.getPhotoUrl(), R.drawable.ic_profile_empty);
    }

    private void bindEmptyViewHolder(UserViewHolder vh) {
        vh.itemView.setTag(R.id.tag_user, null);
        vh.name.setText(R.string.guests_anonym);
        vh.avatar.clearImage();
        vh.avatar.setImageResource(R.drawable.ic_profile_empty);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setUsers(List<User> users) {
        this.users.clear();
        // A null list leaves the adapter empty.
        if (users != null) this.users.addAll(users);
        notifyDataSetChanged();
    }

    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    final class UserViewHolder extends RecyclerView.ViewHolder {

        final ImageGlideCircleView avatar;
        final TextView name;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageGlideCircleView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            // The adapter itself handles clicks for every row.
            itemView.setOnClickListener(UsersAdapter.this);
        }
    }

    @Override
    public void onClick(View v) {
        DebugLog.debug("");
        User item = (User) v.getTag(R.id.tag_user);
        // Placeholder rows carry no user, so their clicks are dropped.
        if (item == null) return;

        // The login check comes first; when logged in, the click is only forwarded if a listener
        // was given.
        if (!AccountUtils.isLoggedIn(v.getContext())) {
            SessionLauncher.startSessionCreate(activity, true, 0);
        } else if (clickListener != null) {
            clickListener.onUserClick(item);
        }
    }
}
