/*
 * Entry point for the videos-by-geo batch response, shaped like ClustersByGeoParser. It reads the
 * users and groups arrays and video_getVideosByGeo_response, fills the lookup maps, and delegates
 * to GeoVideoResponseParser; a null result on failure passes straight back to the caller.
 */
package ru.ok.app.geo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.video.geo.GeoCluster;
import ru.ok.a.p.b.videosearch.BaseVideosParser;
import ru.ok.json2.JsonHelper;

public final class VideosByGeoParser {

	public static GeoCluster parseVideosByGeo(JSONObject rootObject) {
		JSONArray usersArray = JsonHelper.getJsonArray(rootObject, "users_getInfo_response");
		JSONArray groupsArray = JsonHelper.getJsonArray(rootObject, "group_getInfo_response");
		JSONObject responseObject = JsonHelper.getJsonObject(rootObject, "video_getVideosByGeo_response");

		HashMap<String, User> users = new HashMap<>();
		HashMap<String, SimpleUser> groups = new HashMap<>();

		// The maps are filled first because video parsing resolves owners from them.
		BaseVideosParser.fillUsersAndGroups(usersArray, groupsArray, users, groups);

		return GeoVideoResponseParser.parseVideosResponse(responseObject, users, groups);
	}
}
