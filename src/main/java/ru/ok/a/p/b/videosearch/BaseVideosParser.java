/*
 * Builds one page of videos from a response that bundles user and group info arrays next to a
 * video block, whose key each subclass supplies through getResponseKey. parseMovies first indexes
 * users and groups by uid, then indexes places from the block's "entities", and hands all three
 * maps to VideoJsonParser for each entry of "videos". The result carries the has-more flag, read
 * under a configurable key, and the "anchor" string. JSON errors are logged with the raw body and
 * rethrown as ApiCauseException.
 */
package ru.ok.a.p.b.videosearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.geo.PagedResult;
import ru.ok.places.place.Address;
import ru.ok.places.place.Place;
import ru.ok.response.ResponseHolder;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.api.video.model.Video;
import ru.ok.json2.DebugLog;

public abstract class BaseVideosParser extends ResponseHolder<PagedResult<List<Video>>> {

    /**
     * Key of the has-more flag inside the video block. setHasMoreKey must be called before
     * parseMovies to take effect.
     */
    private String hasMoreKey = "has_more";

    public BaseVideosParser(JsonBody response) {
        super(response);
    }

    public abstract String getResponseKey();

    public void setHasMoreKey(String hasMoreKey) {
        this.hasMoreKey = hasMoreKey;
    }

    public PagedResult<List<Video>> parseMovies() throws ApiCauseException {
        try {
            DebugLog.debugFormat("get search video parse %s", this.response);
            JSONObject jsonObject = this.response.getJsonObject();
            JSONArray usersJsonObject = jsonObject.optJSONArray("users_getInfo_response");
            JSONArray groupsJsonObject = jsonObject.optJSONArray("group_getInfo_response");
            JSONObject videosJsonObject = jsonObject.optJSONObject(getResponseKey());
            // A missing or non-object block is treated as empty. The call then returns an empty
            // list with hasMore false and an empty anchor instead of failing.
            if (videosJsonObject == null) {
                videosJsonObject = new JSONObject();
            }
            HashMap<String, User> usersMap = new HashMap<>();
            HashMap<String, SimpleUser> groupsMap = new HashMap<>();
            fillUsersAndGroups(usersJsonObject, groupsJsonObject, usersMap, groupsMap);
            boolean hasMoreVideo = videosJsonObject.optBoolean(hasMoreKey);
            String anchor = videosJsonObject.optString("anchor");
            JSONObject jsonPlacesJsonObject = videosJsonObject.optJSONObject("entities");
            Map<String, Place> placesMap = new HashMap<>();
            if (jsonPlacesJsonObject != null) {
                JSONArray placesJsonArray = jsonPlacesJsonObject.optJSONArray("places");
                // The null check sits in the loop condition, so a missing "places" array simply
                // skips the loop. A later place with the same id replaces an earlier one in the
                // map.
                for (int i = 0; placesJsonArray != null && i < placesJsonArray.length(); i++) {
                    JSONObject placeJsonObject = placesJsonArray.optJSONObject(i);
                    String name = placeJsonObject.optString("name");
                    String placeId = placeJsonObject.optString("id");
                    Address address = VideoListParser.parsePlace(placeJsonObject);
                    placesMap.put(placeId, new Place.Builder(placeId).setName(name).setAddress(address).build());
                }
            }
            List<Video> videos = new ArrayList<>();
            if (videosJsonObject.has("videos")) {
                JSONArray videosJsonArray = videosJsonObject.getJSONArray("videos");
                for (int i = 0; i < videosJsonArray.length(); i++) {
                    JSONObject videoJsonObject = videosJsonArray.getJSONObject(i);
                    Video video = new VideoJsonParser(videoJsonObject, usersMap, groupsMap, placesMap).parse();
                    // After parsing, the video's place is swapped for the map entry under the same
                    // id. That entry is null when the map has no such id.
                    if (video.place != null) {
                        video.place = placesMap.get(video.place.id);
                    }
                    videos.add(video);
                }
            }
            return new PagedResult<>(videos, hasMoreVideo, anchor);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to movies from JSON result: %s", this.response.getRawBody());
            throw new ApiCauseException(e.getMessage());
        }
    }

    /**
     * Null arrays are skipped. Entries are keyed by uid, so a repeated uid keeps the last one
     * parsed. The maps passed in are filled in place.
     */
    public static void fillUsersAndGroups(JSONArray usersJson, JSONArray groupsJson, Map<String, User> users, Map<String, SimpleUser> groups) {
        if (usersJson != null) {
            for (User user : UserListParser.parseUsers(usersJson)) {
                users.put(user.uid, user);
            }
        }
        if (groupsJson != null) {
            for (SimpleUser group : GroupInfoParser.parseGroups(groupsJson)) {
                groups.put(group.uid, group);
            }
        }
    }
}
