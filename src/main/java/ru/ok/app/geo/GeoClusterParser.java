/*
 * Builds a GeoNode from one cluster object: its centre coordinates, video count and bounding
 * rectangle, followed by the videos from its top_videos array. GeoClusterResponseParser also calls
 * parseTopVideos for the response-wide top videos, passing a places map; for cluster nodes places
 * is null.
 */
package ru.ok.app.geo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Place;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.video.geo.GeoNode;
import ru.ok.video.geo.GeoRectangle;
import ru.ok.a.p.b.videosearch.VideoJsonParser;
import ru.ok.json2.DebugLog;
import ru.ok.json2.JsonHelper;

public final class GeoClusterParser {

	public static GeoNode parseCluster(JSONObject root, Map<String, User> users,
	                                   Map<String, SimpleUser> groups) {

		double latitude = JsonHelper.getDouble(root, "latitude");
		double longitude = JsonHelper.getDouble(root, "longitude");
		int count = JsonHelper.getInt(root, "count");
		GeoRectangle geoRectangle = parseGeoRect(root);
		GeoNode geoNode = new GeoNode(latitude, longitude, count, geoRectangle);
		// Appends straight into the node's own videos list; a null places map turns off the place
		// replacement in parseTopVideos.
		parseTopVideos(root, geoNode.videos, users, groups, null);
		return geoNode;
	}

	static void parseTopVideos(JSONObject root, List<Video> videos, Map<String, User> users,
	                                   Map<String, SimpleUser> groups, Map<String, Place> places) {
		JSONArray jsonArray = JsonHelper.getJsonArray(root, "top_videos");
		// A missing top_videos array leaves the target list unchanged.
		if (jsonArray == null) {
			return;
		}

		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = jsonArray.optJSONObject(i);
			// Entries that are not objects make optJSONObject return null and are skipped.
			if (item != null) {
				try {
					Video video = new VideoJsonParser(item, users, groups, places).parse();
					if (video != null) {
						if (places != null && video.place != null) {
							// Swaps the parsed place for the map entry with the same id. If the id
							// is not in the map, get returns null and the video ends up with no
							// place.
							video.place = places.get(video.place.id);
						}
						videos.add(video);
					}
				} catch (ApiCauseException e) {
					DebugLog.error(e);
				}
			}
		}
	}

	private static GeoRectangle parseGeoRect(JSONObject root) {
		JSONObject rect = JsonHelper.getJsonObject(root, "geo_rectangle");

		// Coordinates are narrowed from double to float for GeoRectangle, keeping about seven
		// significant digits.
		float swLat = (float) JsonHelper.getDouble(rect, "south_west_latitude");
		float swLon = (float) JsonHelper.getDouble(rect, "south_west_longitude");
		float neLat = (float) JsonHelper.getDouble(rect, "north_east_latitude");
		float neLon = (float) JsonHelper.getDouble(rect, "north_east_longitude");
		return new GeoRectangle(swLat, swLon, neLat, neLon);
	}
}
