package ru.ok.streamer.ui.profile.repository;

import c.c.b_2;

import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.streamer.list.Converter;

/**
 * Takes a channel item and yields a copy with its subscription flipped.
 */
public interface ChannelToggle extends Converter<b_2<FeedItem>, FeedItem> {

}
