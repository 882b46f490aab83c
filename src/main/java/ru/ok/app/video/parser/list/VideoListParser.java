/*
 * Converts the items of a videos array into Video objects for the EntityListParser base, which it
 * supplies with the array name and the per-item conversion. Each item goes through VideoJsonParser
 * together with the users, groups and places maps given at construction.
 */
package ru.ok.app.video.parser.list;

import java.util.Map;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Place;
import ru.ok.response.entity.EntityListParser;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.a.p.b.videosearch.VideoJsonParser;
import ru.ok.json2.DebugLog;

public class VideoListParser extends EntityListParser<Video> {

	/**
	 * The constructor stores the caller's maps as given; they are used to resolve each video's
	 * owner and place.
	 */
	private final Map<String, User> users;
	private final Map<String, SimpleUser> groups;
	private final Map<String, Place> places;

	public VideoListParser(Map<String, User> users, Map<String, SimpleUser> groups, Map<String, Place> places) {
		this.users = users;
		this.groups = groups;
		this.places = places;
	}

	/**
	 * A failing item is logged together with its JSON and becomes null instead of throwing, so one
	 * bad video does not abort the list.
	 */
	protected Video parseVideo(JSONObject json) {
		Video video;
		try {
			video = VideoJsonParser.parseVideo(json, users, groups, places);
		} catch (ApiCauseException e) {
			DebugLog.errorFormat(e, "Can't parse video: %s", json);
			video = null;
		}
		return video;
	}

	@Override
	protected String getArrayName() {
		return "videos";
	}

	@Override
	protected Video parseEntity(JSONObject item) {
		return parseVideo(item);
	}
}
