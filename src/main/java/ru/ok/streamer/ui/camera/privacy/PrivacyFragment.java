/*
 * Lets the user choose who may watch: public, by link, friends, or a chosen set of users. The
 * current choice is kept in privacy and shown by one checked icon among four. Picking the custom
 * option opens FriendsPrivacyFragment, and setRestrictedUsers is the public entry point for a new
 * user list. When the fragment is destroyed, it writes the choice and the user list into the host
 * activity's result.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.video.sharing.Privacy;
import ru.ok.live.R;

public class PrivacyFragment extends Fragment {
    private TextView selectedUsersLabel;
    /**
     * Chosen users, kept sorted by name; returnResult sends this list even when another privacy
     * option is selected.
     */
    private ArrayList<StreamerGroup> restrictedUsers = new ArrayList<>();
    /**
     * Current option; changed only by selectPrivacy and reported by returnResult.
     */
    private Privacy privacy = Privacy.PUBLIC;
    private List<ImageView> checkViews;
    private ImageView publicCheck;
    private ImageView linkCheck;
    private ImageView friendsCheck;
    private ImageView customCheck;

    /**
     * The argument keys are read back in onViewCreated, so a key changed in one place must be
     * changed in the other.
     */
    public static Fragment newInstance(boolean isUser, Privacy privacy, ArrayList<StreamerGroup> restrictedUsers) {
        PrivacyFragment fragment = new PrivacyFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_is_ser", isUser);
        args.putSerializable("extra_privacy", privacy);
        args.putParcelableArrayList("extra_restricted_user", restrictedUsers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_toggle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        selectedUsersLabel = view.findViewById(R.id.selected_users_label);
        publicCheck = view.findViewById(R.id.privacy_public_check);
        linkCheck = view.findViewById(R.id.privacy_link_check);
        friendsCheck = view.findViewById(R.id.privacy_friends_check);
        customCheck = view.findViewById(R.id.privacy_custom_check);
        view.findViewById(R.id.privacy_link).setOnClickListener((v) -> onLinkClicked(v));
        view.findViewById(R.id.privacy_public).setOnClickListener((v) -> onPublicClicked(v));
        view.findViewById(R.id.privacy_friends).setOnClickListener((v) -> onFriendsClicked(v));
        view.findViewById(R.id.privacy_custom).setOnClickListener((v) -> onCustomClicked(v));
        // Holds all four icons, so selectPrivacy can clear every one except the chosen one.
        checkViews = Arrays.asList(friendsCheck, publicCheck, customCheck, linkCheck);
        boolean isUser = getArguments().getBoolean("extra_is_ser");
        // For a non-user (isUser false) the selected-users option is hidden and both restricted
        // labels get group texts.
        if (!isUser) {
            view.findViewById(R.id.privacy_custom).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.restricted_label_1)).setText(R.string.privacy_group_label1);
            ((TextView) view.findViewById(R.id.restricted_label_2)).setText(R.string.privacy_group_label2);
        }
        Privacy privacy = (Privacy) getArguments().getSerializable("extra_privacy");
        // Only the SELECTED_USERS branch uses this list; for the other options restrictedUsers
        // stays empty.
        ArrayList<StreamerGroup> users = getArguments().getParcelableArrayList("extra_restricted_user");
        // A privacy value outside these four leaves the field at PUBLIC with no icon checked.
        if (privacy == Privacy.PUBLIC) {
            selectPrivacy(Privacy.PUBLIC, publicCheck);
            selectedUsersLabel.setText(R.string.privacy_custom_2);
        } else if (privacy == Privacy.FRIENDS) {
            selectPrivacy(Privacy.FRIENDS, friendsCheck);
            selectedUsersLabel.setText(R.string.privacy_custom_2);
        } else if (privacy == Privacy.SELECTED_USERS) {
            selectPrivacy(Privacy.SELECTED_USERS, customCheck);
            // setRestrictedUsers writes to selectedUsersLabel, so it can only run after the views
            // are found above; an empty list here switches the choice back to PUBLIC.
            setRestrictedUsers(users);
        } else if (privacy == Privacy.LINK) {
            selectPrivacy(Privacy.LINK, linkCheck);
            selectedUsersLabel.setText(R.string.privacy_custom_2);
        }
    }

    private void onLinkClicked(View v) {
        selectPrivacy(Privacy.LINK, linkCheck);
    }


    private void onPublicClicked(View v) {
        selectPrivacy(Privacy.PUBLIC, publicCheck);
    }

    private void onFriendsClicked(View v) {
        selectPrivacy(Privacy.FRIENDS, friendsCheck);
    }

    private void onCustomClicked(View v) {
        // The option is marked before the selector opens; if setRestrictedUsers later gets an
        // empty list, the choice falls back to PUBLIC.
        selectPrivacy(Privacy.SELECTED_USERS, customCheck);
        openUserSelector();
    }

    private void openUserSelector() {
        // The selector starts from the current list and targets this fragment with request code
        // 0xEF. It is added on top in R.id.container and joins the back stack, so Back removes it.
        Fragment userListFragment = FriendsPrivacyFragment.newInstance(this.restrictedUsers);
        userListFragment.setTargetFragment(this, 0xEF);
        getFragmentManager().beginTransaction()
           .add(R.id.container, userListFragment)
           .addToBackStack("select_user")
           .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
           .commit();
    }

    private void selectPrivacy(Privacy privacy, View v) {
        this.privacy = privacy;
        for (ImageView view : checkViews) {
            // Icons are matched by identity, so v must be one of the views held in checkViews.
            if (view == v) {
                view.setImageResource(R.drawable.ic_privacy_selected);
            } else {
                view.setImageResource(R.drawable.ic_privacy_not_selected);
            }
        }
    }

    public void setRestrictedUsers(ArrayList<StreamerGroup> users) {
        // Sorts the caller's list in place and keeps that same list object.
        Collections.sort(users, new NameComparator());
        this.restrictedUsers = users;
        if (users.isEmpty()) {
            selectPrivacy(Privacy.PUBLIC, publicCheck);
            selectedUsersLabel.setText(R.string.privacy_custom_2);
        } else {
            updateSelectedLabel();
        }
    }

    private static class NameComparator implements Comparator<StreamerGroup> {
        @Override
        public int compare(StreamerGroup group1, StreamerGroup group2) {
            // Same case-sensitive name order that FriendsLiveLoader uses when building the friend
            // list.
            return group1.getUser().getName().compareTo(group2.getUser().getName());
        }
    }

    // Shows the names of at most the first five selected users
    private void updateSelectedLabel() {
        final int limit = 5;
        // Example: seven users sorted A to G give the first five names joined as "A, B, C, D, E",
        // which go into the selected_users string; fewer than five are all shown.
        List<StreamerGroup> top = this.restrictedUsers.subList(0, Math.min(limit, this.restrictedUsers.size()));
        List<String> names = new ArrayList<>();
        for (StreamerGroup user : top) {
            names.add(user.getUser().getName());
        }
        String concatenated = TextUtils.join(", ", names);
        String label = getActivity().getResources().getString(R.string.selected_users, concatenated);
        selectedUsersLabel.setText(label);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the result is reported here, whatever is selected when the fragment goes away is
        // sent, replacing any earlier result set on the activity.
        returnResult();
    }

    /**
     * The extras reuse the argument keys, so the same names serve both as input and as result; the
     * result code is always RESULT_OK.
     */
    public void returnResult() {
        Intent result = new Intent();
        result.putExtra("extra_privacy", privacy);
        result.putParcelableArrayListExtra("extra_restricted_user", restrictedUsers);
        getActivity().setResult(Activity.RESULT_OK, result);
    }
}
