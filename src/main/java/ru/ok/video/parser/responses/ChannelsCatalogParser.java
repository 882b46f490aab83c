/*
 * Splits a combined channels-catalog response into two lists of FeedItem. The catalog, users and
 * groups sections are arrays whose positions 0 and 1 belong together, so buildChannels gets the
 * channel page, users and groups of the same position. A channel becomes a StreamerGroup when its
 * owner id matches a user, otherwise a GroupItem when it matches a group. JSON errors and a
 * missing catalog are reported through ApiConfig's reporter before being thrown as
 * ApiCauseException.
 */
package ru.ok.video.parser.responses;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.ApiConfig;
import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.app.channel.ChannelListParser;

public class ChannelsCatalogParser {

    /**
     * The pair's first list comes from index 0 and the second from index 1. A missing index yields
     * an empty list rather than an error, so a one-element catalog array gives (channels, []).
     */
    public static Pair<List<FeedItem>, List<FeedItem>> loadChannelsCatalog(JsonBody response) throws ApiCauseException {
        try {
            JSONObject json = response.getJsonObject();

            JSONArray channelsArray = json.optJSONArray("video_getChannelsCatalog_response");
            // Only a missing catalog section is fatal. Absent users or groups sections just leave
            // owners unresolved, which drops their channels.
            if (channelsArray == null) {
                ApiCauseException e = new ApiCauseException("channels == null " + json.toString());
                ApiConfig.instance.reporter.report(e);
                throw e;
            }
            JSONObject channelsAJson = channelsArray.optJSONObject(0);
            JSONObject channelsBJson = channelsArray.optJSONObject(1);

            JSONArray usersJson = json.optJSONArray("users_getInfo_response");
            JSONArray groupsJson = json.optJSONArray("group_getInfo_response");

            JSONArray usersA = usersJson != null ? usersJson.optJSONArray(0) : null;
            JSONArray usersB = usersJson != null ? usersJson.optJSONArray(1) : null;
            JSONArray groupsA = groupsJson != null ? groupsJson.optJSONArray(0) : null;
            JSONArray groupsB = groupsJson != null ? groupsJson.optJSONArray(1) : null;

            List<FeedItem> channelsA = channelsAJson != null ? buildChannels(channelsAJson, usersA, groupsA) : new ArrayList<>();
            List<FeedItem> channelsB = channelsBJson != null ? buildChannels(channelsBJson, usersB, groupsB) : new ArrayList<>();

            return new Pair<>(channelsA, channelsB);
        } catch (JSONException e) {
            Log.e("json error", "", e);
            ApiConfig.instance.reporter.report(e);
            throw new ApiCauseException(e);
        }
    }

    /**
     * Keeps the channel order of the page. A user match wins over a group match for the same owner
     * id, and channels whose owner is in neither map are dropped.
     */
    private static List<FeedItem> buildChannels(JSONObject channelsJson, JSONArray usersJson, JSONArray groupsJson) throws JSONException, ApiCauseException {
        Map<String, User> userMap = parseUserMap(usersJson);
        Map<String, SimpleUser> groupMap = parseGroupMap(groupsJson);
        List<Channel2> channels = parseChannelList(channelsJson);
        List<FeedItem> result = new ArrayList<>();
        for (Channel2 channel : channels) {
            User user = userMap.get(channel.ownerId);
            if (user != null) {
                result.add(new StreamerGroup(user, channel));
                continue;
            }
            SimpleUser group = groupMap.get(channel.ownerId);
            if (group != null) {
                result.add(new GroupItem(group, channel));
            }
        }
        return result;
    }

    private static List<Channel2> parseChannelList(JSONObject channelsJson) throws JSONException, ApiCauseException {
        return ChannelListParser.parsePage(channelsJson).getData();
    }

    private static Map<String, User> parseUserMap(JSONArray usersArray) throws JSONException {
        // JSONObject.NULL.equals also returns true for a plain Java null, so a missing users array
        // gives an empty map instead of reaching the parser.
        if (JSONObject.NULL.equals(usersArray)) {
            return Collections.emptyMap();
        } else {
            Map<String, User> userMap = new HashMap<>();
            for (User user : UserListParser.parseUsers(usersArray)) {
                // Users are keyed by uid, so a duplicate uid keeps the last user parsed. The group
                // map below follows the same rule.
                userMap.put(user.uid, user);
            }
            return userMap;
        }
    }

    private static Map<String, SimpleUser> parseGroupMap(JSONArray groupArray) throws JSONException {
        if (JSONObject.NULL.equals(groupArray)) {
            return Collections.emptyMap();
        } else {
            Map<String, SimpleUser> groups = new HashMap<>();
            for (SimpleUser simpleUser : GroupInfoParser.parseGroups(groupArray)) {
                groups.put(simpleUser.uid, simpleUser);
            }
            return groups;
        }
    }


}
