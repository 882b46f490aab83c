/*
 * Immutable pairing of a group's profile and its channel, handed as one result from the loader.
 */
package ru.ok.streamer.ui.profile.group;

import ru.ok.model.SimpleUser;
import ru.ok.api.video.model.channel.Channel2;

public final class GroupInfo {
    public final SimpleUser group;
    public final Channel2 channel;

    public GroupInfo(SimpleUser group, Channel2 channel) {
        this.group = group;
        this.channel = channel;
    }
}
