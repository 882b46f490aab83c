/*
 * Turns one page of channels from JSON into a PagedResult: has_more and anchor come from the page
 * object, and each element of the channels array goes to a new ChannelParser, in array order. Any
 * JSONException aborts the whole page and is rethrown as an ApiCauseException that carries only
 * the message.
 */
package ru.ok.app.channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.geo.PagedResult;
import ru.ok.api.video.model.channel.Channel2;

public class ChannelListParser {

	public static PagedResult<List<Channel2>> parsePage(JSONObject json) throws ApiCauseException {
		try {
			boolean hasMore = json.optBoolean("has_more");
			String anchor = json.optString("anchor");
			List<Channel2> channelList = new ArrayList<>();
			JSONArray array = json.optJSONArray("channels");
			// A missing channels array gives an empty list rather than an error.
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject root = array.getJSONObject(i);
					ChannelParser parser = new ChannelParser(root);
					Channel2 channel = parser.parse();
					channelList.add(channel);
				}
			}
			return new PagedResult<>(channelList, hasMore, anchor);
		} catch (JSONException e) {
			throw new ApiCauseException(e.getMessage());
		}
	}
}
