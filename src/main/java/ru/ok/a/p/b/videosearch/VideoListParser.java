/*
 * Parses a JSON object with "videos" and an optional "entities" block into a list of Video.
 * parse() first builds a place map from "entities.places", adding coordinates when "lat" is
 * present. It then parses each video through VideoJsonParser with the stored user and group maps.
 * The static parsePlace builds the Address and is shared with both paged parsers, which do not
 * attach coordinates.
 */
package ru.ok.a.p.b.videosearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Address;
import ru.ok.places.place.Coordinates;
import ru.ok.places.place.Place;
import ru.ok.response.JsonHolder;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.json2.DebugLog;

public class VideoListParser extends JsonHolder<ArrayList<Video>> {
    private Map<String, User> users;
    private Map<String, SimpleUser> groups;

    public VideoListParser(JSONObject json, Map<String, User> users, Map<String, SimpleUser> groups) {
        super(json);
        this.users = users;
        this.groups = groups;
    }

    @Override
    public ArrayList<Video> parse() throws ApiCauseException {
        try {
            ArrayList<Video> result = new ArrayList<>();
            JSONArray videosJArr = this.json.optJSONArray("videos");
            // Without a "videos" array an empty list is returned, and "entities" is never read.
            if (videosJArr == null) {
                return result;
            }
            JSONObject entities = this.json.optJSONObject("entities");
            Map<String, Place> placeMap = new HashMap<>();
            if (entities != null) {
                JSONArray placeJArr = entities.optJSONArray("places");
                for (int i = 0; placeJArr != null && i < placeJArr.length(); i++) {
                    JSONObject placeObj = placeJArr.optJSONObject(i);
                    Address tempAddress = parsePlace(placeObj);
                    String placeName = placeObj.optString("name");
                    String tempPlaceId = placeObj.optString("id");
                    Coordinates coordinates = null;
                    // Only the presence of "lat" is checked. "lng" is read with optDouble, so a
                    // missing longitude becomes NaN. The arguments are passed in the order lng,
                    // lat.
                    if (placeObj.has("lat")) {
                        double lat = placeObj.optDouble("lat");
                        double lng = placeObj.optDouble("lng");
                        coordinates = new Coordinates(lng, lat);
                    }
                    placeMap.put(tempPlaceId, new Place.Builder(tempPlaceId).setName(placeName).setAddress(tempAddress).setCoordinates(coordinates).build());
                }
            }
            // A non-object element makes getJSONObject throw. The error is logged and rethrown as
            // ApiCauseException, and the videos parsed so far are discarded.
            for (int i = 0; i < videosJArr.length(); i++) {
                JSONObject videoObj = videosJArr.getJSONObject(i);
                result.add(new VideoJsonParser(videoObj, this.users, this.groups, placeMap).parse());
            }
            return result;
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to get movies from JSON result: %s", this.json.toString());
            throw new ApiCauseException(e.getMessage());
        }
    }

    /**
     * Each address field is set only when its key exists, so absent keys leave the Address
     * defaults untouched. Present values are read with optString, so a numeric value becomes its
     * text form.
     */
    public static Address parsePlace(JSONObject itemPlace) throws JSONException {
        Address address = new Address();
        if (itemPlace.has("country")) {
            address.country = itemPlace.optString("country");
        }
        if (itemPlace.has("country_iso")) {
            address.countryIso = itemPlace.optString("country_iso");
        }
        if (itemPlace.has("city")) {
            address.city = itemPlace.optString("city");
        }
        if (itemPlace.has("street")) {
            address.street = itemPlace.optString("street");
        }
        if (itemPlace.has("houseNumber")) {
            address.houseNumber = itemPlace.optString("houseNumber");
        }
        return address;
    }
}
