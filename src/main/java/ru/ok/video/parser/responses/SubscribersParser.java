/*
 * Builds one page of channel subscribers from a combined response. Users are keyed by uid,
 * channels by owner id, and the subscriber id list gives the order along with the paging flags.
 * Each subscriber id is paired with its user and with either its own channel or a stub channel.
 * The page is returned with hasMore and anchor. Any failure, including a missing section, is
 * logged and rethrown as ApiCauseException.
 */
package ru.ok.video.parser.responses;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.json2.DebugLog;

public class SubscribersParser {

    /**
     * Shared empty page with no further items and no anchor, returned when the response holds no
     * users.
     */
    public static final PagedResult<List<StreamerGroup>> EMPTY_RESULT = new PagedResult<>(Collections.<StreamerGroup>emptyList(), false, null);

    public static PagedResult<List<StreamerGroup>> loadSubscribers(JsonBody response) throws ApiCauseException {
        List<StreamerGroup> items = new ArrayList<>();
        try {
            JSONObject resultObj = response.getJsonObject();
            Map<String, User> users = parseUserMap(resultObj);
            // With no users no subscriber could be kept, so the channel and id sections are not
            // read at all.
            if (users.isEmpty()) {
                return EMPTY_RESULT;
            }
            Map<String, Channel2> channels = parseChannelMap(resultObj);

            JSONObject resp = resultObj.getJSONObject("video_getChannelSubscribers_response");
            boolean hasMore = resp.getBoolean("hasMore");
            String anchor = resp.getString("anchor");

            JSONArray ids = resp.getJSONArray("channel_subscriber_ids");
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                User user = users.get(id);
                Channel2 channel = channels.get(id);
                // Ids without a user are logged and skipped, and ids with a user but no channel
                // get a stub. For example, ids [a,b,c] with users {a,b} and a channel only for a
                // give a's channel, a stub for b, and nothing for c.
                if (user == null) {
                    DebugLog.errorFormat("ignoring user with id " + id);
                } else if (channel == null) {
                    items.add(new StreamerGroup(user, createChannelStub(id)));
                } else {
                    items.add(new StreamerGroup(user, channel));
                }
            }


            return new PagedResult<>(items, hasMore, anchor);
        } catch (Exception e) {
            Log.e("GetSubscribersParser", "", e);
            throw new ApiCauseException(e);
        }
    }

    /**
     * Passes the given id as the last constructor argument and sets every other field to null,
     * zero or false.
     */
    public static Channel2 createChannelStub(String id) {
        return new Channel2(null, null, null, null, null, 0, 0, false, 0, null, null, id);
    }

    private static Map<String, Channel2> parseChannelMap(JSONObject resultObj) throws JSONException, ApiCauseException {
        JSONObject json = resultObj.getJSONObject("video_getChannel_response");
        List<Channel2> channels = ChannelListParser.parsePage(json).getData();
        Map<String, Channel2> channelMap = new HashMap<>();
        for (Channel2 channel : channels) {
            // Channels without an owner id cannot be matched to a subscriber id and are left out.
            if (channel.ownerId != null) {
                channelMap.put(channel.ownerId, channel);
            }
        }
        return channelMap;
    }

    private static Map<String, User> parseUserMap(JSONObject resultObj) throws JSONException {
        // get throws when the key is absent, and loadSubscribers turns that into
        // ApiCauseException. An explicit JSON null gives an empty map.
        Object o = resultObj.get("users_getInfo_response");
        if (JSONObject.NULL.equals(o)) {
            return Collections.emptyMap();
        } else {
            Map<String, User> userMap = new HashMap<>();
            for (User user : UserListParser.parseUsers(resultObj.getJSONArray("users_getInfo_response"))) {
                userMap.put(user.uid, user);
            }
            return userMap;
        }
    }

}
