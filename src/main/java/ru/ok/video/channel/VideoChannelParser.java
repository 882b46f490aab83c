/*
 * Builds a GroupList from a batched response that carries the caller's channel page, an optional
 * page of group channels and the group_getInfo_response admin list in one root object.
 * parseChannel parses both pages with ChannelListParser and indexes the group channels by owner
 * id. It then walks the admins in their given order and pairs each admin with that admin's channel
 * or with a placeholder from emptyChannel. A JSONException raised inside parseChannel is rethrown
 * as ApiCauseException.
 */
package ru.ok.video.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.model.SimpleUser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.GroupList;
import ru.ok.app.channel.ChannelListParser;

public class VideoChannelParser {

    public static GroupList parseChannel(JsonBody json) throws ApiCauseException {
        try {
            JSONObject root = json.getJsonObject();

            JSONObject channelJson;
            JSONObject groupChannelJson = null;
            // the response holds either a pair of pages (own and group channels) or a single page
            try {
                // An object under this key makes getJSONArray throw, so the catch reads it as one
                // page and groupChannelJson stays null; an array with fewer than two entries also
                // lands in the catch, where reading the key as an object fails and the outer
                // handler wraps the error.
                JSONArray array = root.getJSONArray("video_getChannel_response");
                channelJson = array.getJSONObject(0);
                groupChannelJson = array.getJSONObject(1);
            } catch (JSONException e) {
                channelJson = root.getJSONObject("video_getChannel_response");
            }
            // optJSONArray returns null instead of throwing when the admin list is absent.
            List<SimpleUser> admins = GroupInfoParser.parseUsers(root.optJSONArray("group_getInfo_response"));
            List<Channel2> myChannels = ChannelListParser.parsePage(channelJson).getData();
            List<Channel2> groupChannels = groupChannelJson != null ?
                    ChannelListParser.parsePage(groupChannelJson).getData() :
                    new ArrayList<Channel2>();

            // Keyed by ownerId, so if two group channels share an owner, the one later in the page
            // replaces the earlier one.
            final Map<String, Channel2> adminsGroupMap = new HashMap<>();
            for (Channel2 channel : groupChannels) {
                adminsGroupMap.put(channel.ownerId, channel);
            }
            final List<GroupItem> group = new ArrayList<>();
            // Each admin produces exactly one GroupItem, so the result has as many items as there
            // are admins and keeps their order.
            for (SimpleUser admin : admins) {
                Channel2 channel = adminsGroupMap.get(admin.uid);
                if (channel == null) {
                    group.add(new GroupItem(admin, emptyChannel()));
                } else {
                    group.add(new GroupItem(admin, channel));
                }
            }
            return new GroupList(pickFirstChannel(myChannels), group);
        } catch (JSONException e) {
            throw new ApiCauseException(e);
        }
    }

    /**
     * Only the first channel of the page is kept; an empty page gives a placeholder instead of
     * null.
     */
    private static Channel2 pickFirstChannel(List<Channel2> channels) {
        if (channels.isEmpty()) {
            return emptyChannel();
        }
        return channels.get(0);
    }

    /**
     * A new all-null, zero and false Channel2 is built on every call, so placeholders never share
     * one instance.
     */
    private static Channel2 emptyChannel() {
        return new Channel2(null, null, null, null, null, 0, 0, false, 0, null, null, null);
    }
}
