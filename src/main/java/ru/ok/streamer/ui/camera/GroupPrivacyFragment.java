/*
 * Sets up stream creation for a group, which arrives as a SimpleUser stored under the argument key
 * "group_id". That group supplies the avatar and decides the default privacy. The privacy screen
 * is opened with false as its second argument.
 */
package ru.ok.streamer.ui.camera;

import android.os.Bundle;

import ru.ok.video.sharing.Privacy;
import ru.ok.model.SimpleUser;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.camera.privacy.ConfigurePrivateStreamActivity;

public class GroupPrivacyFragment extends CreateStreamFragment {

    /**
     * getGroup reads the arguments this factory sets, so the fragment should be created here.
     */
    public static CreateStreamFragment newInstance(SimpleUser user) {
        final CreateStreamFragment fragment = new GroupPrivacyFragment();
        final Bundle b = new Bundle();
        b.putParcelable("group_id", user);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void loadAvatar() {
        final SimpleUser user = getGroup();
        if (user != null) {
            avatarView.loadUrl(user.mainPhotoUrl, R.drawable.ic_group_empty);
        }
    }

    private SimpleUser getGroup() {
        return getArguments().getParcelable("group_id");
    }

    @Override
    protected void resetPrivacy() {
        final SimpleUser user = getGroup();
        // Privacy defaults to PUBLIC. It becomes FRIENDS only when a group is present, that group
        // is private, and the PMS flag privacy.group.private (default true) is on.
        final boolean privActive = PMS.getBoolean("privacy.group.private", true);
        // GroupParser stores a group's "private" flag in SimpleUser.isPrivate.
        privacy = user != null && user.isPrivate && privActive ? Privacy.FRIENDS : Privacy.PUBLIC;
    }

    @Override
    protected void openPrivacySettings() {
        // The superclass step runs first, then ConfigurePrivateStreamActivity starts with the
        // current privacy and restrictedUsers.
        super.openPrivacySettings();
        ConfigurePrivateStreamActivity.start(this, false, privacy, restrictedUsers);
    }
}
