/*
 * Dialog that lists the users passed in its arguments under the given title, on top of
 * BaseUsersDialogFragment. newInstance stores the users and title in a Bundle. setupViews shows
 * the users once the base views are set up.
 */
package ru.ok.streamer.ui.feeds.users;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import ru.ok.model.User;
import ru.ok.live.R;

/***
 * shows the users passed in the arguments in a dialog
 *
 */

public class UsersDialogFragment extends BaseUsersDialogFragment implements UsersAdapter.OnUserClickListener {

    public static UsersDialogFragment newInstance(ArrayList<User> users, String title) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("users", users);
        args.putString("title", title);
        UsersDialogFragment fragment = new UsersDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {
        super.setupViews(view, savedInstanceState);
        // The users are read from the arguments each time the views are built, so they reappear
        // after recreation.
        showUsers(getUsers());
    }

    private ArrayList<User> getUsers() {
        return getArguments().getParcelableArrayList("users");
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.users_dialog;
    }
}
