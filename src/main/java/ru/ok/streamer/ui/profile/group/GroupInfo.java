package ru.ok.streamer.ui.profile.group;

import ru.ok.model.groups.Group;
import ru.ok.model.video.channels.ChannelInfo;

/**
 * Pairs a group with its live channel. Both are set once and never reassigned.
 */
public final class GroupInfo {
    public final Group group;
    public final ChannelInfo channel;

    public GroupInfo(Group group, ChannelInfo channel) {
        this.group = group;
        this.channel = channel;
    }
}
