/*
 * Pairs a group with the group's channel; the owner id is the group's uid, or null when no group
 * was given.
 */
package ru.ok.api.video.model.channel;

import ru.ok.model.SimpleUser;

/**
 * A group with the group's channel.
 */
public class GroupItem extends FeedItem {
    private final SimpleUser group;

    public GroupItem(SimpleUser group, Channel2 channel) {
        super(channel);
        this.group = group;
    }

    public SimpleUser getGroup() {
        return group;
    }

    @Override
    public String getOwnerId() {
        return group == null ? null : group.uid;
    }
}
