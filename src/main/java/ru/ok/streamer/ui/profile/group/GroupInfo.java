package ru.ok.streamer.ui.profile.group;

import ru.ok.model.groups.Group;
import ru.ok.api.video.model.channel.Channel2;

/**
 * Pairs a group with its live channel. Both are set once and never reassigned.
 */
public final class GroupInfo {
    public final Group group;
    public final Channel2 channel;

    public GroupInfo(Group group, Channel2 channel) {
        this.group = group;
        this.channel = channel;
    }
}
