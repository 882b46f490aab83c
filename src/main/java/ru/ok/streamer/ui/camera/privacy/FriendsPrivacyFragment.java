/*
 * Lets the user pick friends in a list while the search field shows each pick as a chip. Toggles
 * in FriendsAdapter come back through onUserToggled to add or drop a chip, deleting a chip's
 * character in the field deselects that friend in the adapter, and the remaining typed text
 * filters the list. When the screen stops without finishing, the selection is copied to the target
 * PrivacyFragment.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.a.movies.ListResult;
import ok.android.utils.SimpleTextWatcher;

import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class FriendsPrivacyFragment extends ScrollPagingFragment<StreamerGroup, FriendsAdapter> {

	private FriendsAdapter adapter;
	private EditText searchInput;
	/**
	 * Chips in the order they appear in the search field; kept in step with the adapter's
	 * selection map.
	 */
	private List<FriendChipSpan> selectedChips = new ArrayList<>();

	@Override
	public void onLoadFinished(Loader<ListResult<StreamerGroup>> loader, ListResult<StreamerGroup> list) {
		super.onLoadFinished(loader, list);
		selectedChips.clear();
		for (final StreamerGroup user : adapter.getSelectedById().values()) {
			final FriendChipSpan item = new FriendChipSpan(user, getActivity());
			selectedChips.add(item);
		}
		rebuildSearchText();
	}

	@Override
	protected FriendsAdapter createAdapter() {
		// Returns the adapter made in onCreate, so it is null if called before onCreate.
		return getAdapter();
	}

	public static Fragment newInstance(List<StreamerGroup> selected) {
		ArrayList<StreamerGroup> selectedFriends = new ArrayList<>(selected);
		FriendsPrivacyFragment fragment = new FriendsPrivacyFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("extra_selected_users", selectedFriends);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<StreamerGroup> preselected = getArguments().getParcelableArrayList("extra_selected_users");
		adapter = new FriendsAdapter(getActivity(), preselected, this::onUserToggled);
	}

	private void onUserToggled(StreamerGroup user, boolean isSelected){
		if (isSelected) {
			addChip(user);
		} else {
			removeChip(user);
		}
	}

	private void removeChip(StreamerGroup user) {
		for (int i = 0; i < selectedChips.size(); ++i) {
			final FriendChipSpan item = selectedChips.get(i);
			// Matched by uid because the chip may hold a different StreamerGroup instance than the
			// one passed in.
			if (item.user.getUser().uid.equals(user.getUser().uid)) {
				selectedChips.remove(item);
				rebuildSearchText();
				break;
			}
		}
	}

	private void addChip(StreamerGroup user) {
		FriendChipSpan chip = new FriendChipSpan(user, getActivity());
		selectedChips.add(chip);
		rebuildSearchText();
	}

	private void rebuildSearchText() {
		SpannableStringBuilder newText = new SpannableStringBuilder("");
		SpannableString chipText;
		for (final FriendChipSpan chip : selectedChips) {
			// Each chip is a single "<" character carrying the span, followed by a space; the
			// watcher strips both before filtering. Any typed search text is replaced, and the
			// cursor moves to the end.
			chipText = new SpannableString("<");
			chipText.setSpan(chip, 0, chipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			newText.append(chipText);
			newText.append(" ");
		}
		// setText fires the watcher: every chip span is still present, so nothing is deselected,
		// and the cleaned pattern is empty, which resets the list filter.
		searchInput.setText(newText);
		searchInput.setSelection(searchInput.getText().length());
	}

	@Override
	protected Loader<ListResult<StreamerGroup>> createLoader(Bundle args) {
		final String userId = AccountUtils.getUserId(getContext());
		return new FriendsLiveLoader(getActivity(), userId);
	}

	protected FriendsAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
		return EmptyViewPresets.friendsEmpty;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.default_background));

		searchInput = view.findViewById(R.id.input_friends_search);
		searchInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Walking backwards keeps the remaining indices valid while chips are removed;
				// removeSelection is used instead of a toggle so the listener does not call
				// removeChip again.
				final Editable ed = searchInput.getText();
				// A chip whose span was deleted from the text gets deselected.
				for (int i = selectedChips.size() - 1; i >= 0; --i) {
					final FriendChipSpan chip = selectedChips.get(i);
					if (ed.getSpanStart(chip) == -1) {
						selectedChips.remove(chip);
						adapter.removeSelection(chip.user);
					}
				}
				String cleaned = editable.toString();
				// Example: text "< < an" becomes "an"; spaces inside a typed query are removed
				// too.
				cleaned = cleaned.replaceAll("<", "");
				cleaned = cleaned.replace(" ", "");
				adapter.filterFriends(cleaned);
			}
		});
		// Multi-line input capped at three lines lets chips wrap instead of scrolling sideways.
		searchInput.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER |
				InputType.TYPE_TEXT_FLAG_MULTI_LINE |
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchInput.setSingleLine(false);
		searchInput.setMaxLines(3);
		searchInput.setVerticalScrollBarEnabled(true);
		searchInput.setHorizontalScrollBarEnabled(false);
		searchInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
				EditorInfo.IME_ACTION_DONE);
		searchInput.requestFocus();
	}

	@Override
	public void onStop() {
		super.onStop();
		// While finishing, the selection is not pushed back; otherwise a fresh list copy goes to
		// the target fragment, which must be a PrivacyFragment for the cast to hold.
		if (getActivity().isFinishing()) {
			return;
		}
		((PrivacyFragment) getTargetFragment()).setRestrictedUsers(
				new ArrayList<StreamerGroup>(adapter.getSelectedById().values()));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UiUtils.hideKeyboard(searchInput);
	}

	@Override
	protected void updateEmptyState() {
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_privacy_friends;
	}

	@Override
	protected boolean isPagingEnabled() {
		return false;
	}
}
