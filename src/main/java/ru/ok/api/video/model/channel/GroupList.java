package ru.ok.api.video.model.channel;

import java.util.List;

/**
 * A user's own channel and the channels of the groups the user administers.
 */
public class GroupList {
    public final Channel2 channel;
    public final List<GroupItem> items;

    public GroupList(Channel2 channel, List<GroupItem> items) {
        this.channel = channel;
        this.items = items;
    }
}
