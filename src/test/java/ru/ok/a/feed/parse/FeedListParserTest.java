/*
 * Checks that FeedListParser turns a JSON page of feed entries and a shared "entities" table into
 * a PagedResult of FeedPage objects. Each entry names its actors and targets by refs such as
 * "user:1", which are looked up among the page's entities. A ref with no matching entity is not
 * carried over, and an entry left with no resolvable target is not returned. The anchor and the
 * has_more flag pass straight through to the paged result.
 */
package ru.ok.a.feed.parse;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.ok.api.video.model.Video;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.feed.stream.model.FeedType;
import ru.ok.geo.PagedResult;
import ru.ok.model.User;

/** The feed family: entries resolve their refs against the page's entities; empty entries are dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedListParserTest {

    @Test
    public void feedEntriesResolveRefs() throws Exception {
        // The second feed points only at "video:missing", which has no entity, so the page is
        // expected to yield one FeedPage rather than two.
        String json = "{\"anchor\":\"A\",\"feeds\":["
                + "{\"type\":463,\"date_ms\":5,\"actor_refs\":[\"user:1\",\"user:9\"],\"target_refs\":[\"video:v1\",\"user:1\"],"
                + "\"feed_stat_info\":\"s1\",\"delete_id\":\"d1\"},"
                + "{\"type\":463,\"target_refs\":[\"video:missing\"]}],"
                + "\"entities\":{\"users\":[{\"ref\":\"user:1\",\"uid\":\"1\",\"name\":\"Ann\"}],"
                + "\"videos\":[{\"ref\":\"video:v1\",\"id\":\"v1\",\"title\":\"T\",\"status\":\"OK\"}]}}";
        PagedResult<List<FeedPage>> page = new FeedListParser(new JSONObject(json)).parse();

        assertEquals("A", page.getAnchor());
        assertEquals(1, page.getData().size());
        @SuppressWarnings("unchecked")
        FeedPage<Video> entry = page.getData().get(0);
        // Type code 463 is read as FeedType.MOVIE_LIKED.
        assertEquals(FeedType.MOVIE_LIKED, entry.type);
        assertEquals(5L, entry.timestamp);
        // Of the two target refs, only video:v1 becomes an entry; user:1 does not appear among the
        // Video entries.
        assertEquals(1, entry.entries.size());
        assertEquals("T", entry.entries.get(0).title);
        // user:9 has no entity in the page, so Ann (user:1) is the only actor left.
        assertEquals(1, entry.actors.size());
        assertEquals("Ann", ((User) entry.actors.get(0)).name);
        assertEquals("s1", entry.statInfo);
        assertEquals("d1", entry.deleteId);
    }

    @Test
    public void morePagesOnlyWhileTheServerSaysSo() throws Exception {
        // has_more is filled in by String.format; empty feeds and entities still parse, and only
        // the flag differs between the two pages.
        String page = "{\"anchor\":\"A\",\"has_more\":%s,\"feeds\":[],\"entities\":{}}";
        assertEquals(true, new FeedListParser(new JSONObject(String.format(page, "true"))).parse().getHasMore());
        assertEquals(false, new FeedListParser(new JSONObject(String.format(page, "false"))).parse().getHasMore());
    }
}
