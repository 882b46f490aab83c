/*
 * Parses a batched response that holds a channel page under the key passed as method, plus
 * top-level users and groups arrays. Each channel is paired with its owner by ownerId: an owner
 * found among users gives a StreamerGroup, one found among groups gives a GroupItem, and a channel
 * with neither owner is dropped. Paging state comes from the method object. A JSONException is
 * logged and rethrown wrapped in an ApiCauseException.
 */
package ru.ok.app.channel;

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
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;

public class StreamPageParser {

	public static PagedResult<List<FeedItem>> parsePage(JsonBody jsonBody, String method) throws ApiCauseException {
		List<FeedItem> list = new ArrayList<>();
		try {
			JSONObject jsonRoot = jsonBody.getJsonObject();
			// The method key must be present, because root is dereferenced below without a null
			// check.
			JSONObject root = jsonRoot.optJSONObject(method);
			JSONArray usersJson = jsonRoot.optJSONArray("users_getInfo_response");
			JSONArray groupsJson = jsonRoot.optJSONArray("group_getInfo_response");

			// This reads hasMore, while ChannelListParser reads has_more. Only the channel list
			// from that call is kept, so these two values are the page's paging state.
			boolean hasMore = root.optBoolean("hasMore");
			String anchor = root.optString("anchor");

			list.addAll(parseItems(root, usersJson, groupsJson));

			return new PagedResult<>(list, hasMore, anchor);
		} catch (final JSONException e) {
			Log.e("json error", "wtf", e);
			throw new ApiCauseException(e);
		}
	}

	private static List<FeedItem> parseItems(JSONObject root, JSONArray usersJson, JSONArray groupsJson) throws JSONException, ApiCauseException {
		Map<String, User> usersMap = parseUsers(usersJson);
		Map<String, SimpleUser> groupsMap = parseGroups(groupsJson);
		List<Channel2> channels = parseChannels(root);
		List<FeedItem> list = new ArrayList<>();

		// Users are checked before groups, so an id present in both maps yields a StreamerGroup.
		// The result keeps channel order and can be shorter than the channel list.
		for (Channel2 channel : channels) {
			User user = usersMap.get(channel.ownerId);
			if (user != null) {
				list.add(new StreamerGroup(user, channel));
			} else {
				SimpleUser group = groupsMap.get(channel.ownerId);
				if (group != null) {
					list.add(new GroupItem(group, channel));
				}
			}
		}
		return list;
	}

	private static List<Channel2> parseChannels(JSONObject root) throws JSONException, ApiCauseException {
		// Reuses ChannelListParser on the same method object and keeps only its data, discarding
		// the paging fields that it reads under different key names.
		return ChannelListParser.parsePage(root).getData();
	}

	private static Map<String, User> parseUsers(JSONArray jsonArray) throws JSONException {
		// JSONObject.NULL.equals also returns true for a null argument, so an array that
		// optJSONArray did not find maps to an immutable empty map.
		if (JSONObject.NULL.equals(jsonArray)) return Collections.emptyMap();
		Map<String, User> result = new HashMap<>();
		List<User> users = UserListParser.parseUsers(jsonArray);
		for (User user : users) {
			// Keyed by uid; if a uid repeats, the later user replaces the earlier one.
			result.put(user.uid, user);
		}
		return result;
	}

	private static Map<String, SimpleUser> parseGroups(JSONArray jsonArray) throws JSONException {
		// Same handling as parseUsers: an absent groups array gives an empty map, and a repeated
		// uid keeps the last group.
		if (JSONObject.NULL.equals(jsonArray)) return Collections.emptyMap();
		Map<String, SimpleUser> result = new HashMap<>();
		List<SimpleUser> users = GroupInfoParser.parse(jsonArray);
		for (SimpleUser user : users) {
			result.put(user.uid, user);
		}
		return result;
	}
}
