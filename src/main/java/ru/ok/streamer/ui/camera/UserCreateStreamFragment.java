/*
 * Profile variant of the stream creation form. newInstance stores the user in the arguments, and
 * loadAvatar shows that user's photo. The privacy click opens ConfigurePrivateStreamActivity with
 * the current privacy and restricted users, and the base class handles its result in
 * onActivityResult.
 */
package ru.ok.streamer.ui.camera;

import android.os.Bundle;

import ru.ok.model.User;
import ru.ok.live.R;
import ru.ok.streamer.ui.camera.privacy.ConfigurePrivateStreamActivity;

public class UserCreateStreamFragment extends CreateStreamFragment {

    public static CreateStreamFragment newInstance(User user) {
        CreateStreamFragment fragment = new UserCreateStreamFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("extra_user", user);
        fragment.setArguments(arguments);
        return fragment;
    }

    private User getUser() {
        return getArguments().getParcelable("extra_user");
    }

    @Override
    protected void loadAvatar() {
        User user = getUser();
        if (user != null) {
            avatarView.loadUrl(user.getPhotoUrl(),R.drawable.ic_profile_empty);
        }
    }

    @Override
    protected void openPrivacySettings() {
        super.openPrivacySettings();
        // The base call hides the keyboard, refreshes the box and logs the click before the screen
        // opens.
        ConfigurePrivateStreamActivity.start(this, true, privacy, restrictedUsers);
    }
}
