package ru.ok.api.video.model.channel;

import java.util.List;

/**
 * Channels of one catalog tag, with the tag's shown title (may be null).
 */
public class ChannelCategory {
    public final String tag;
    public final List<Channel2> channels;
    public final String title;

    public ChannelCategory(String tag, List<Channel2> channels, String title) {
        this.tag = tag;
        this.channels = channels;
        this.title = title;
    }
}
