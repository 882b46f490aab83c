/*
 * Loads the subscription list one page at a time, keeping the server's cursor between calls.
 * Passing refresh=true clears the cursor so the first page is fetched again. Each loaded page
 * stores the returned anchor as the next cursor. The emitted pair holds that page's items and
 * whether a further page exists.
 */
package ru.ok.streamer.ui.profile.repository;

import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Single;

import java.util.List;

import ru.ok.geo.PagedResult;
import ru.ok.api.video.model.channel.FeedItem;

public class CursorSubscriptionsPageLoader implements SubscriptionsPageLoader {

    private final SubscriptionsSource source;
    private final String userId;

    /**
     * This is mutable state shared across calls. It is null before the first page, and a refresh
     * resets it to null.
     */
    private String cursor;

    public CursorSubscriptionsPageLoader(SubscriptionsSource source, String userId) {
        this.source = source;
        this.userId = userId;
    }

    @Override
    public Single<Pair<List<FeedItem>, Boolean>> convert(Boolean refresh) {
        if (refresh) {
            cursor = null;
        }
        return source.fetchPage(cursor, userId)
                .map((io.reactivex.functions.Function<PagedResult<List<FeedItem>>, Pair<List<FeedItem>, Boolean>>) this::onPageLoaded);
    }

    private Pair onPageLoaded(PagedResult<List<FeedItem>> response) throws Exception {
        // This must run before hasMore(), which reads the cursor that was just stored. An empty or
        // null anchor means the last page has been reached.
        cursor = response.getAnchor();
        return new Pair<>(response.getData(), hasMore());
    }

    private boolean hasMore() {
        return !TextUtils.isEmpty(cursor);
    }

}
