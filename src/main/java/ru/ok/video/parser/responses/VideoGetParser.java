/*
 * Combines a video_get response with the user and group info sections of the same body into one
 * ChannelsBundle, handing each section to its own list parser.
 */
package ru.ok.video.parser.responses;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.video.model.Stream;
import ru.ok.video.parser.VideoListParser;
import ru.ok.a.p.c.bundle.ChannelsBundle;

public final class VideoGetParser {

	/**
	 * Videos, users and groups are parsed independently, so the bundle itself does not link a
	 * video to its owner. optJSONObject and optJSONArray give null for a missing section, and that
	 * null is passed on as is.
	 */
	public static ChannelsBundle parseVideoResult(JSONObject json) throws ApiCauseException {
		ArrayList<Stream> videos = VideoListParser.parseVideoList(json.optJSONObject("video_get_response"));
		ArrayList<User> users = UserListParser.parseUsers(json.optJSONArray("users_getInfo_response"));
		List<SimpleUser> groups = GroupInfoParser.parseGroups(json.optJSONArray("group_getInfo_response"));
		return new ChannelsBundle(videos, users, groups);
	}
}
