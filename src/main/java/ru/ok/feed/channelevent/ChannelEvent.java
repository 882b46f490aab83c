/*
 * Pairs one parsed feed event with the channel of the user who acted. ChannelEventsParser builds
 * one for each event it keeps, and the channel may be null when no channel matches.
 */
package ru.ok.feed.channelevent;

import ru.ok.feed.channelevent.model.FeedEvent;
import ru.ok.api.video.model.channel.Channel2;

/**
 * Represent {@link Channel2} and {@link FeedEvent}
 */
public class ChannelEvent {
    private final Channel2 channel;
    private final FeedEvent event;

    public ChannelEvent(Channel2 channel, FeedEvent event) {
        this.channel = channel;
        this.event = event;
    }

    public Channel2 getChannel(){
        return channel;
    }

    public FeedEvent getEvent() {
        return event;
    }

}
