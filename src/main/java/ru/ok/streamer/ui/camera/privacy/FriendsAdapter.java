/*
 * Lists friends with a search filter and tap-to-toggle selection. allFriends holds the last
 * submitted list, filteredFriends is the subset the RecyclerView shows, and selectedById maps uid
 * to friend independently of the filter, so a selection survives filtering. Each toggle tells the
 * SelectionListener, while removeSelection changes the map silently for callers that already
 * updated themselves.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.content.Context;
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
import ru.ok.model.User;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.live.R;
import ru.ok.streamer.list.ItemsReceiver;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemsReceiver<StreamerGroup> {

	private final Context context;
	private final ArrayList<StreamerGroup> initialSelected;
	private final SelectionListener listener;
	private final List<StreamerGroup> allFriends = new ArrayList<>();
	private final List<StreamerGroup> filteredFriends = new ArrayList<>();
	private NumberFormatter countFormatter = new NumberFormatter();
	/**
	 * Keyed by user uid; a friend counts as selected exactly when its uid is present.
	 */
	private final Map<String, StreamerGroup> selectedById = new HashMap<>();

	FriendsAdapter(
			Context context,
			ArrayList<StreamerGroup> initialSelected, SelectionListener listener) {
		this.context = context;
		this.initialSelected = initialSelected;
		this.listener = listener;
	}

	/**
	 * Returns the live map, so callers see later toggles and any change they make alters the
	 * selection.
	 */
	Map<String, StreamerGroup> getSelectedById() {
		return selectedById;
	}

	public interface SelectionListener {
		void userSelected(StreamerGroup user, boolean selected);
	}

	/**
	 * position indexes filteredFriends. Removing first doubles as the lookup: a non-null previous
	 * value means the friend was selected and is now cleared, otherwise it is added; the row is
	 * then rebound to swap its icon.
	 */
	private void toggleSelection(int position, int uiPosition) {
		final StreamerGroup group = filteredFriends.get(position);
		final String uid = group.getUser().uid;
		final StreamerGroup prev = selectedById.remove(uid);
		if (prev != null) {
			listener.userSelected(group, false);
		} else {
			selectedById.put(uid, group);
			listener.userSelected(group, true);
		}
		notifyItemChanged(uiPosition);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		((FriendViewHolder) vh).bind(position);
	}

	private class FriendViewHolder extends RecyclerView.ViewHolder {
		private final ImageGlideCircleView avatar;
		private final TextView nameText;
		private final TextView subsText;
		private final ImageView selectedIcon;

		FriendViewHolder(View v) {
			super(v);
			avatar = v.findViewById(R.id.avatar);
			nameText = v.findViewById(R.id.name);
			subsText = v.findViewById(R.id.subs);
			selectedIcon = v.findViewById(R.id.user_selected);
			v.setOnClickListener(this::onItemClick);
		}

		private void onItemClick(final View v) {
			int position = getAdapterPosition();
			// NO_POSITION appears while the adapter's data is being refreshed; the click is
			// dropped rather than indexing the list with -1.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			toggleSelection(position, position);
		}

		private void bind(int position) {
			final StreamerGroup item = filteredFriends.get(position);
			final User u = item.getUser();
			avatar.loadUrl(u.getPhotoUrl(), R.drawable.ic_profile_empty);
			nameText.setText(u.getName());
			final int subCount = item.channel.subscribersCount;
			final String subs = subscribersLine(subCount);
			subsText.setText(subs);
			selectedIcon.setVisibility(View.VISIBLE);
			if (isSelected(u)) {
				selectedIcon.setImageResource(R.drawable.ic_privacy_selected);
			} else {
				selectedIcon.setImageResource(R.drawable.ic_privacy_not_selected);
			}
		}
	}

	private String subscribersLine(int subscribersCount) {
		// The plural form is picked from the raw count, while the displayed number is the
		// formatted one.
		final String count = countFormatter.format(subscribersCount);
		return context.getResources().getQuantityString(
				R.plurals.subscribers_count_line, subscribersCount, count);
	}

	private boolean isSelected(final User u) {
		return selectedById.get(u.uid) != null;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getItemCount() {
		return filteredFriends.size();
	}

	@Override
	public void submitItems(List<StreamerGroup> items) {
		allFriends.clear();
		filteredFriends.clear();
		allFriends.addAll(items);
		filteredFriends.addAll(items);

		// Each call puts every initial selection back into the map on top of the current ones; a
		// uid already there is overwritten, not duplicated.
		for (final StreamerGroup user : initialSelected) {
			final User u = user.getUser();
			selectedById.put(u.uid, user);
		}
		notifyDataSetChanged();
	}

	public void filterFriends(final String pattern) {
		filteredFriends.clear();
		for (final StreamerGroup friend : allFriends) {
			// Case-insensitive substring match on the name; an empty pattern matches everyone and
			// restores the full list.
			if (friend.getUser().getName().toLowerCase().contains(pattern.toLowerCase())) {
				filteredFriends.add(friend);
			}
		}
		notifyDataSetChanged();
	}

	void removeSelection(final StreamerGroup user) {
		// Does not call the listener, unlike toggleSelection.
		selectedById.remove(user.getUser().uid);
		notifyDataSetChanged();
	}
}
