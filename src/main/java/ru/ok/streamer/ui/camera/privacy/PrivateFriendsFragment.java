/*
 * Shows a friends list with a search field in which selected friends appear as inline image chips.
 * onCreate builds the adapter from the users stored by newInstance, with a callback that adds or
 * removes a chip whenever the selection changes. The field's text watcher unselects users whose
 * chip was deleted from the text, then filters the list by what remains. After each load, the
 * chips are rebuilt from the adapter's selection. onStop hands the selection back to the target
 * fragment.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ok.android.api.a.movies.ListResult;
import ok.android.utils.SimpleTextWatcher;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ui.list.ScrollListFragment;
import shared.core.model.data.friends.UserItem;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.EmptyStates;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class PrivateFriendsFragment extends ScrollListFragment<UserItem, FriendsAdapter> {

    /**
     * Created in onCreate and returned by createAdapter, so it is null if the base class asks for
     * it before onCreate.
     */
    private FriendsAdapter adapter;
    private EditText searchInput;
    /**
     * One span per selected user, in display order; the adapter callback, the text watcher and
     * onLoadFinished all keep it in step with the adapter's selection.
     */
    private List<QualityChipSpan> selectedChips = new ArrayList<>();

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyType() {
        return EmptyStates.friends;
    }

    @Override
    protected void updateEmptyState() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // While the activity is finishing, nothing is sent. Otherwise the current selection is
        // pushed to getTargetFragment(), which must be a PrivacyFragment or the cast fails.
        if (getActivity().isFinishing()) return;

        PrivacyFragment fragment = (PrivacyFragment) getTargetFragment();
        // Passes a fresh list of the selected values, not the adapter's own collection.
        fragment.setRestrictedUsers(new ArrayList<>(adapter.getSelected().values()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field takes focus in onViewCreated, so the keyboard is dismissed here when the view
        // goes away.
        ViewUtils.hideKeyboard(searchInput);
    }

    @Override
    protected androidx.loader.content.Loader<ListResult<UserItem>> createLoader(Bundle args) {
        // The current account's user id decides whose friends are loaded.
        final String userOrGroupId = AccountUtils.getUserId(getContext());
        return new FriendsLoader(getActivity(), userOrGroupId);
    }

    /**
     * Rebuilds the whole field text, so any filter text typed so far is replaced by the chips
     * alone.
     */
    private void addChip(UserItem quality) {
        QualityChipSpan chipSpan = new QualityChipSpan(quality, getActivity());
        selectedChips.add(chipSpan);
        refreshChips();
    }

    /**
     * Matches by user id rather than by object, removes only the first match, and leaves the text
     * unchanged when nothing matches.
     */
    private void removeChip(UserItem quality) {
        for (int i = 0; i < selectedChips.size(); i++) {
            QualityChipSpan chip = selectedChips.get(i);
            if (chip.quality.getUser().id.equals(quality.getUser().id)) {
                selectedChips.remove(chip);
                refreshChips();
                break;
            }
        }
    }

    private void refreshChips() {
        // Each chip becomes a one-character "<" covered by its span plus a space, so two chips
        // give "< < ". Setting this text fires the watcher, which strips the placeholders and
        // filters with an empty string.
        SpannableStringBuilder result = new SpannableStringBuilder("");

        for (QualityChipSpan span : selectedChips) {
            SpannableString it = new SpannableString("<");
            it.setSpan(span, 0, it.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.append(it);
            result.append(" ");
        }

        searchInput.setText(result);
        // Keeps the cursor after the last chip so typing appends filter text.
        searchInput.setSelection(searchInput.getText().length());
    }

    public static Fragment newInstance(List<UserItem> selectedFriends) {
        // The list goes into the arguments under the key that onCreate reads back, so UserItem
        // must be Parcelable.
        ArrayList<UserItem> list = new ArrayList<>(selectedFriends);
        Fragment fragment = new PrivateFriendsFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("extra_selected_users", list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected FriendsAdapter createAdapter() {
        return adapter;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_privacy_friends;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.default_background));

        searchInput = view.findViewById(R.id.input_friends_search);
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Editable text = searchInput.getText();

                // chips deleted from the text are unselected in the adapter
                for (int i = selectedChips.size() - 1; i >= 0; i--) {
                    QualityChipSpan span = selectedChips.get(i);
                    // getSpanStart gives -1 once the span's placeholder character has been deleted
                    // from the text.
                    if (text.getSpanStart(span) == -1) {
                        selectedChips.remove(span);
                        adapter.removeSelected(span.quality);
                    }
                }

                // Drops the chip placeholders and every space, so "< < an n" filters by "ann".
                String filter = s.toString().replaceAll("<", "").replace(" ", "");
                adapter.filter(filter);
            }
        });

        searchInput.setInputType(655536);
        searchInput.setSingleLine(false);
        // At most three lines are shown; further chips scroll vertically.
        searchInput.setMaxLines(3);
        searchInput.setVerticalScrollBarEnabled(true);
        searchInput.setHorizontalScrollBarEnabled(false);
        searchInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        searchInput.requestFocus();
    }

    @Override
    protected boolean hasSwipeRefresh() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must already be set, so the fragment has to come from newInstance or
        // getArguments() is null here.
        ArrayList<UserItem> preselected = getArguments().getParcelableArrayList("extra_selected_users");
        // Users reported as added get a chip, and users reported as removed lose theirs.
        adapter = new FriendsAdapter(getActivity(), preselected, (user, added) -> {
            if (added) addChip(user);
            else removeChip(user);
        });
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ListResult<UserItem>> loader, ListResult<UserItem> data) {
        super.onLoadFinished(loader, data);

        // Discards the old spans and makes one per user in the adapter's current selection, so the
        // chips match whatever the adapter holds after loading.
        selectedChips.clear();
        for (UserItem selected : adapter.getSelected().values()) {
            QualityChipSpan span = new QualityChipSpan(selected, getActivity());
            selectedChips.add(span);
        }

        refreshChips();
    }
}
