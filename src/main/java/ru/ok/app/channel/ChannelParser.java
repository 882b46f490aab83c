/*
 * Maps a single channel JSON object onto a Channel2. ChannelListParser builds one parser per array
 * element and calls parse once; parse reads the json object that the constructor passes to the
 * base class.
 */
package ru.ok.app.channel;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.api.video.model.channel.Channel2;

public class ChannelParser extends JsonHolder<Channel2> {

	public ChannelParser(JSONObject json) {
		super(json);
	}

	@Override
	public Channel2 parse() throws ApiCauseException {

		// Absent keys do not fail: optString yields an empty string, optInt zero and optBoolean
		// false, so a sparse channel object still produces a Channel2.
		String id = json.optString("id");
		String title = json.optString("title");
		String provider = json.optString("provider");
		String iconUrl = json.optString("icon_url");
		String imageUrl = json.optString("image_url");

		int totalMovies = json.optInt("total_movies");
		int totalViews = json.optInt("total_views");
		boolean subscribed = json.optBoolean("subscribed");
		int subscribers = json.optInt("subscriber_count");
		String ownerId = json.optString("owner_id");
		String tags = json.optString("tags");
		String moviesTags = json.optString("movies_tags");
		String moviesSystemTags = json.optString("movies_system_tags");

		String type = json.optString("type");

		boolean online = json.optBoolean("channel_online", false);
		// With null as the fallback, liveMovieId stays null when the key is absent, unlike the
		// empty strings above, so absence can be told apart from an empty value.
		String liveMovieId = json.optString("live_movie_id", null);

		Channel2 channel2 = new Channel2(id, title, provider, iconUrl, imageUrl, totalMovies, totalViews, subscribed, subscribers, tags, type, ownerId);
		// These two values are not constructor parameters, so they are assigned to the fields
		// after construction.
		channel2.online = online;
		channel2.liveMovieId = liveMovieId;

		return channel2;
	}
}
