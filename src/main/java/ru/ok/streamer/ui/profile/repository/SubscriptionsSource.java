package ru.ok.streamer.ui.profile.repository;

import c.c.b_2;

import java.util.List;

import ru.ok.geo.PagedResult;
import ru.ok.api.video.model.channel.FeedItem;

/**
 * isUser decides whether userOrGroupId names a user or a group. fetchPage takes a null cursor for
 * the first page.
 */
public interface SubscriptionsSource {

    b_2<Boolean> subscribe(boolean isUser, String userOrGroupId);

    b_2<Boolean> unsubscribe(boolean isUser, String userOrGroupId);

    b_2<PagedResult<List<FeedItem>>> fetchPage(String cursor, String userId);
}
