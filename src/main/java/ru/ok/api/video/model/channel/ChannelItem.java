package ru.ok.api.video.model.channel;

import ru.ok.model.SimpleUser;
import ru.ok.model.User;

/**
 * A catalog channel with its owner: a group or a user (the other is null).
 */
public class ChannelItem {
    public final Channel2 channel;
    public final SimpleUser group;
    public final User user;

    public ChannelItem(Channel2 channel, SimpleUser group) {
        this.channel = channel;
        this.group = group;
        this.user = null;
    }

    public ChannelItem(Channel2 channel, User user) {
        this.channel = channel;
        this.group = null;
        this.user = user;
    }

    public String getOwnerName() {
        return group != null ? group.name : user != null ? user.getName() : null;
    }
}
