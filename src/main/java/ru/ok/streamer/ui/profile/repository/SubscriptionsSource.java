/*
 * Declares the subscription backend: subscribe or unsubscribe a user or group owner, and fetch one
 * cursor-addressed page of subscribed channels.
 */
package ru.ok.streamer.ui.profile.repository;

import io.reactivex.Single;

import java.util.List;

import ru.ok.geo.PagedResult;
import ru.ok.api.video.model.channel.FeedItem;

public interface SubscriptionsSource {

    Single<Boolean> subscribe(boolean isUser, String userOrGroupId);

    Single<Boolean> unsubscribe(boolean isUser, String userOrGroupId);

    Single<PagedResult<List<FeedItem>>> fetchPage(String cursor, String userId);
}
