package ru.ok.api.video.model.channel;

import ru.ok.model.User;

/**
 * A user with the user's channel.
 */
public class StreamerGroup extends FeedItem {
    private final User user;

    public StreamerGroup(User user, Channel2 channel) {
        super(channel);
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getOwnerId() {
        return user == null ? null : user.uid;
    }
}
