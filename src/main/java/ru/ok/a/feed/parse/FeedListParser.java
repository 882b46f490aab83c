/*
 * Parses a paged feed response by first building id-to-entity maps from the shared "entities"
 * object and then handing each object in the "feeds" array to FeedItemParser with those maps.
 * Users, groups and places are parsed before videos and comments because those two parsers take
 * the earlier maps as input. The result carries the kept items together with the has_more flag and
 * the anchor for the next page.
 */
package ru.ok.a.feed.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.collection.CommentsParser;
import ru.ok.net.error.ApiCauseException;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.geo.PagedResult;
import ru.ok.places.place.Place;
import ru.ok.api.place.parse.entity.PlaceParser;
import ru.ok.response.JsonHolder;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.response.GroupsResponseParser;
import ru.ok.a.n.parser.response.UsersResponseParser;
import ru.ok.api.video.model.Video;
import ru.ok.app.video.parser.list.VideoListParser;
import ru.ok.json2.DebugLog;

public class FeedListParser extends JsonHolder<PagedResult<List<FeedPage>>> {

    public FeedListParser(final JSONObject json) {
        super(json);
    }

    @Override
    public PagedResult<List<FeedPage>> parse() throws ApiCauseException {
        try {
            final List<FeedPage> feeds = new ArrayList<>();
            final JSONArray feedArray = json.optJSONArray("feeds");
            // Without a feeds array the result is empty, with hasMore false and a null anchor, and
            // entities is never read.
            if (feedArray == null) {
                return new PagedResult<>(feeds, false, null);
            }
            final String anchor = json.optString("anchor");
            final boolean hasMore = json.optBoolean("has_more");

            // getJSONObject throws when entities is missing, and the catch below turns that into
            // an ApiCauseException.
            final JSONObject entities = json.getJSONObject("entities");
            final Map<String, User> users = new UsersResponseParser().parseAll(entities);
            final Map<String, SimpleUser> groups = new GroupsResponseParser().parseAll(entities);
            final Map<String, Place> places = new PlaceParser().parseAll(entities);

            final Map<String, Video> videos = new VideoListParser(users, groups, places).parseAll(entities);

            final Map<String, Comment> comments = new CommentsParser(users).parseAll(entities);

            for (int i = 0; i < feedArray.length(); i++) {
                final JSONObject feedItemJson = feedArray.getJSONObject(i);
                final FeedPage feedItem = new FeedItemParser(feedItemJson, users, groups, videos, comments).parse();
                // Items whose entries list is empty are left out, so the page can hold fewer items
                // than the feeds array.
                if (feedItem.entries.size() > 0) {
                    feeds.add(feedItem);
                }
            }

            return new PagedResult<>(feeds, hasMore, anchor);
        } catch (JSONException ex) {
            DebugLog.errorFormat("Unable to get feeds from JSON result: %s", json.toString());
            throw new ApiCauseException(ex.getMessage());
        }
    }
}
