/*
 * Assembles GeoNodes for a clusters response. It parses online_nodes and offline_nodes into
 * separate lists, builds a places map from entities.places, and then parses the response-level
 * top_videos with that map so each video carries the full place entry. The order matters: places
 * must exist before the top videos are parsed. Node videos are parsed without places.
 */
package ru.ok.app.geo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.places.place.Address;
import ru.ok.places.place.Place;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.video.geo.GeoNode;
import ru.ok.video.geo.GeoNodes;
import ru.ok.a.p.b.videosearch.VideoListParser;
import ru.ok.json2.JsonHelper;

public final class GeoClusterResponseParser {

	public static GeoNodes parseClusterResponse(JSONObject responseObject,
	                                            Map<String, User> users,
	                                            Map<String, SimpleUser> groups) {

		ArrayList<GeoNode> onlineNodes = new ArrayList<>();
		ArrayList<GeoNode> offlineNodes = new ArrayList<>();
		Map<String, Place> places = new HashMap<>();

		parseNodes(responseObject, "online_nodes", onlineNodes, users, groups);
		parseNodes(responseObject, "offline_nodes", offlineNodes, users, groups);

		try {
			// getJSONObject throws if entities is absent; the empty catch then leaves places
			// holding whatever was added before the failure, possibly nothing, and parsing
			// continues.
			JSONObject entities = responseObject.getJSONObject("entities");
			if (entities != null) {
				JSONArray placesObject = entities.optJSONArray("places");
				if (placesObject != null) {
					for (int idx = 0; idx < placesObject.length(); ++idx) {
						JSONObject place = placesObject.optJSONObject(idx);
						String placeName = place.optString("name");
						String placeId = place.optString("id");
						Address placeAddress = VideoListParser.parsePlace(place);
						Place item = new Place.Builder(placeId)
								.setName(placeName)
								.setAddress(placeAddress)
								.build();
						// Keyed by id; parseTopVideos looks up video.place.id here, so the ids in
						// entities and in videos must match for a place to survive.
						places.put(placeId, item);
					}
				}
			}
		} catch (JSONException ignore) {
		}

		ArrayList<Video> topVideos = new ArrayList<>();
		// Must run after the places map is filled, since each video's place is replaced by the map
		// entry that has its id.
		GeoClusterParser.parseTopVideos(responseObject, topVideos, users, groups, places);

		return new GeoNodes(onlineNodes, offlineNodes, topVideos);
	}

	private static void parseNodes(JSONObject root, String name, List<GeoNode> nodes,
	                               Map<String, User> users, Map<String, SimpleUser> groups) {
		JSONArray jsonArray = JsonHelper.getJsonArray(root, name);
		if (jsonArray == null) {
			return;
		}

		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			// Items that are not objects are skipped.
			JSONObject item = JsonHelper.getJsonObject(jsonArray, i);
			if (item != null) {
				GeoNode geoNode = GeoClusterParser.parseCluster(item, users, groups);
				// Clusters with no parsed videos are dropped, so a list can be shorter than its
				// JSON array.
				if (!geoNode.videos.isEmpty()) {
					nodes.add(geoNode);
				}
			}
		}
	}
}
