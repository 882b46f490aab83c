/*
 * Parses batched channel responses into model objects. parse builds tag-to-title translations and
 * hands the per-tag channel lists to ChannelsMapper. parseResponse joins the channel section with
 * the group, user and channel-movie sections, matching by owner id and channel id, to build
 * ChannelItems. parseChannel reads one channel object and is shared by both paths.
 */
package ok.android.api.channels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.api.video.model.channel.ChannelCategory;
import ru.ok.api.video.model.Stream;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.geo.PagedResult;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.net.error.ApiCauseException;
import ru.ok.video.parser.VideoListParser;

public class ChannelsParser {
    public static List<ChannelCategory> parse(JsonBody body, List<String> tags) throws JSONException {
        JSONObject respObj = body.getJsonObject();
        JSONObject translatesResp = respObj.optJSONObject("translations_getByMarker_response");
        JSONObject translations = translatesResp.optJSONObject("translations");
        Map<String, String> tagsMap = new HashMap<>();
        // Each tag maps to its translation, or to itself when none exists. For example, tags
        // ["music","news"] with translations {"music":"Musik"} give music→Musik and news→news.
        for (String tag : tags) {
            String localized = translations.optString(tag, null);
            if (localized == null) {
                tagsMap.put(tag, tag);
            } else {
                tagsMap.put(tag, localized);
            }
        }
        ChannelsMapper mapper = new ChannelsMapper(tags, tagsMap);

        return mapper.parseChannels(respObj.optJSONArray("video_getChannels_response"));
    }

    /**
     * Builds catalog channel items from one batched response holding the channel, group, user and
     * channel-movie sections.
     * Returns only channels that have at least one movie and an owner found among the groups or
     * users; the paging flag and anchor come from the channel section.
     */
    public static PagedResult<ArrayList<ChannelItem>> parseResponse(JsonBody body) throws JSONException, ApiCauseException {
        JSONObject result = body.getJsonObject();

        JSONObject channelsObj = result.optJSONObject("video_getChannels_response");
        // A missing flag reads as false and a missing anchor as "", which ends paging in
        // CachedLoader.
        final boolean hasMore = channelsObj.optBoolean("hasMore");
        final String anchor = channelsObj.optString("anchor");

        JSONArray groupsArray = result.optJSONArray("group_getInfo_response");
        final List<SimpleUser> groups = GroupInfoParser.parse(groupsArray);
        // Groups are indexed by uid so each channel's owner can be looked up directly. A repeated
        // uid keeps the last group.
        Map<String, SimpleUser> groupMap = new HashMap<>();
        for (SimpleUser group : groups) {
            groupMap.put(group.uid, group);
        }

        Map<String, User> users = UserListParser.parseUserMap(result.optJSONArray("users_getInfo_response"));

        // Movie lists are keyed by channel_id. The movies section is optional, but without it
        // every channel is dropped below.
        Map<String, ArrayList<Stream>> channelMoviesMap = new HashMap<>();
        JSONObject movies = result.optJSONObject("video_getChannelMovies_response");
        if (movies != null) {
            JSONArray channelMovies = movies.optJSONArray("channel_movies");
            if (channelMovies != null) {
                for (int i = 0; i < channelMovies.length(); i++) {
                    JSONObject movieListObject = channelMovies.getJSONObject(i);
                    ArrayList<Stream> streams = VideoListParser.parseVideoList(movieListObject);
                    // A repeated channel_id replaces the earlier list.
                    channelMoviesMap.put(movieListObject.optString("channel_id"), streams);
                }
            }
        }

        ArrayList<ChannelItem> resultArray = new ArrayList<>();
        // "channels" is read with getJSONArray, so unlike the other sections its absence throws
        // JSONException.
        JSONArray channels = channelsObj.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channelObj = channels.getJSONObject(i);
            Channel2 channel = parseChannel(channelObj);
            SimpleUser group = groupMap.get(channel.ownerId);
            User user = users.get(channel.ownerId);
            ArrayList<Stream> movieList = channelMoviesMap.get(channel.id);
            channel.setMovies(movieList);
            // channels without movies are not shown
            if (movieList == null || movieList.size() == 0)
                continue;

            // A group owner takes precedence over a user with the same id.
            if (group != null) {
                ChannelItem channelUser = new ChannelItem(channel, group);
                resultArray.add(channelUser);
            } else if(user != null) {
                ChannelItem channelUser = new ChannelItem(channel, user);
                resultArray.add(channelUser);
            }
        }

        // The paging values describe the server page, so hasMore can be true even when every
        // channel in it was dropped.
        return new PagedResult<>(resultArray, hasMore, anchor);
    }

    /**
     * Missing fields take the org.json defaults: "" for strings, 0 for counts and false for
     * subscribed, so absent keys never throw. tags stays one raw string.
     */
    public static Channel2 parseChannel(JSONObject channelJson) {
        String id = channelJson.optString("id");
        String title = channelJson.optString("title");
        String provider = channelJson.optString("provider");
        String iconURL = channelJson.optString("icon_url");
        String imageURL = channelJson.optString("image_url");
        int totalMovies = channelJson.optInt("total_movies");
        int totalViews = channelJson.optInt("total_views");
        boolean subscribed = channelJson.optBoolean("subscribed");
        int subscriberCount = channelJson.optInt("subscriber_count");
        String tags = channelJson.optString("tags");
        String type = channelJson.optString("type");
        String ownerID = channelJson.optString("owner_id");
        return new Channel2(id, title, provider, iconURL, imageURL, totalMovies,
                totalViews, subscribed, subscriberCount, tags, type, ownerID);
    }
}
