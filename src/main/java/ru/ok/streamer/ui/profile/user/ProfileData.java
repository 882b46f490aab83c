/*
 * Holds what ProfileLoader produces for the quick profile and UserProfileFragment reads in
 * onLoadFinished: the user, their live channel wrapped in a GroupList, and whether they are
 * blocked in live chat.
 */
package ru.ok.streamer.ui.profile.user;

import ru.ok.model.User;
import ru.ok.api.video.model.channel.GroupList;

public final class ProfileData {
    public final User user;
    public final GroupList channel;
    public final boolean blocked;

    public ProfileData(final User user, final GroupList channel, final boolean blocked) {
        this.user = user;
        this.channel = channel;
        this.blocked = blocked;
    }
}
