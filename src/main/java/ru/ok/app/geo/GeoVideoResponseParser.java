/*
 * Parses a videos-by-geo response body into a GeoCluster that holds the anchor for the next page
 * and the parsed videos, with owners resolved through the users and groups maps it is given. If
 * VideoListParser throws ApiCauseException, the error is logged and null is returned, so callers
 * must handle null.
 */
package ru.ok.app.geo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.video.geo.GeoCluster;
import ru.ok.a.p.b.videosearch.VideoListParser;
import ru.ok.json2.DebugLog;
import ru.ok.json2.JsonHelper;

public final class GeoVideoResponseParser {

	public static GeoCluster parseVideosResponse(JSONObject responseObject,
	                                             Map<String, User> users,
	                                             Map<String, SimpleUser> groups) {

		String anchor = JsonHelper.getString(responseObject, "anchor");

		try {
			VideoListParser parser = new VideoListParser(responseObject, users, groups);
			ArrayList<Video> videos = parser.parse();

			return new GeoCluster(anchor, videos);
		} catch (ApiCauseException e) {
			DebugLog.error(e);
		}

		// Reached only after a parse failure has been logged.
		return null;
	}
}
