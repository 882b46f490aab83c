package ru.ok.feed.channelevent;

import ru.ok.feed.channelevent.model.FeedEvent;
import ru.ok.feed.video.model.channel.Channel;

/**
 * Represent {@link Channel} and {@link FeedEvent}
 */
public class ChannelEvent {
    private final Channel channel;
    private final FeedEvent event;

    /**
     * channel may be null: the parser passes null when the event has no actor or no channel
     * matches the actor's id.
     */
    public ChannelEvent(Channel channel, FeedEvent event) {
        this.channel = channel;
        this.event = event;
    }

    public Channel getChannel(){
        return channel;
    }

    public FeedEvent getEvent() {
        return event;
    }

}
