/*
 * Declares the converter that takes a refresh flag and emits one page of items plus a has-more
 * flag.
 */
package ru.ok.streamer.ui.profile.repository;

import android.util.Pair;

import io.reactivex.Single;

import java.util.List;

import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.streamer.list.Converter;

public interface SubscriptionsPageLoader
        extends Converter<Single<Pair<List<FeedItem>, Boolean>>, Boolean> {

}
