/*
 * Declares the converter that turns a feed item into a Single of its toggled copy.
 */
package ru.ok.streamer.ui.profile.repository;

import io.reactivex.Single;

import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.streamer.list.Converter;

public interface ChannelToggle extends Converter<Single<FeedItem>, FeedItem> {

}
