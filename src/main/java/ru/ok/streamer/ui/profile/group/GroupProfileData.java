/*
 * Holder pairing a group's profile with its live channel, as GroupProfileLoader returns them.
 */
package ru.ok.streamer.ui.profile.group;

import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;

public final class GroupProfileData {

    public final SimpleUser group;
    public final Channel2 channel;

    public GroupProfileData(SimpleUser group, Channel2 channel) {
        this.group = group;
        this.channel = channel;
    }
}
