package ru.ok.api.video.model.channel;

/**
 * An item of a channel list: a channel with its owner (StreamerGroup for a user, GroupItem for a group).
 */
public abstract class FeedItem {
    public final Channel2 channel;

    protected FeedItem(Channel2 channel) {
        this.channel = channel;
    }

    /** Id of the owner, user or group. */
    public abstract String getOwnerId();
}
