/*
 * Parses a channel's page of videos from the first element of the "channel_movies" array. Owner
 * info does not come from the response but from the ChannelItem passed in. Its User seeds the
 * users map, or, when there is none, its SimpleUser seeds the groups map, so videos from that
 * owner get linked to it. Places are indexed from "entities", and all the maps are handed to
 * VideoJsonParser for each video. The has-more key is configurable, and JSON errors become
 * ApiCauseException after the raw body is logged.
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
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.json2.DebugLog;

public class ChannelMoviesParser extends ResponseHolder<PagedResult<List<Video>>> {

    private String hasMoreKey = "has_more";
    /**
     * May be null; videos are then parsed with empty user and group maps, so none gets an owner
     * attached.
     */
    private final ChannelItem source;

    public ChannelMoviesParser(JsonBody response, ChannelItem source) {
        super(response);
        this.source = source;
    }

    public void setHasMoreKey(String hasMoreKey) {
        this.hasMoreKey = hasMoreKey;
    }

    public PagedResult<List<Video>> parseMovies() throws ApiCauseException {
        try {
            DebugLog.debugFormat("get search video parse %s", this.response);
            // A missing or empty "channel_movies" array throws JSONException here. The whole call
            // then fails instead of returning an empty page.
            JSONObject jsonObject = this.response.getJsonObject().getJSONArray("channel_movies").getJSONObject(0);
            Map<String, User> users = new HashMap<>();
            Map<String, SimpleUser> groups = new HashMap<>();
            if (this.source != null) {
                if (this.source.getUser() != null) {
                    users.put(this.source.getUser().uid, this.source.getUser());
                } else if (this.source.getSimpleUser() != null) {
                    // The group is keyed by getId(), while users are keyed by uid. VideoJsonParser
                    // looks groups up by the video's "group_id", so those values must match for
                    // the link to form.
                    groups.put(this.source.getSimpleUser().getId(), this.source.getSimpleUser());
                }
            }
            boolean hasMore = jsonObject.optBoolean(this.hasMoreKey);
            String anchor = jsonObject.optString("anchor");
            JSONObject entities = jsonObject.optJSONObject("entities");
            Map<String, Place> places = new HashMap<>();
            if (entities != null) {
                JSONArray placesJson = entities.optJSONArray("places");
                for (int i = 0; placesJson != null && i < placesJson.length(); i++) {
                    JSONObject placeJson = placesJson.optJSONObject(i);
                    String name = placeJson.optString("name");
                    String id = placeJson.optString("id");
                    Address address = VideoListParser.parsePlace(placeJson);
                    places.put(id, new Place.Builder(id).setName(name).setAddress(address).build());
                }
            }
            List<Video> videos = new ArrayList<>();
            if (jsonObject.has("videos")) {
                JSONArray videosJArr = jsonObject.getJSONArray("videos");
                for (int i = 0; i < videosJArr.length(); i++) {
                    JSONObject videoJObj = videosJArr.getJSONObject(i);
                    Video video = new VideoJsonParser(videoJObj, users, groups, places).parse();
                    // The place is replaced by the map entry under its id, which is null when that
                    // id was not among the entities.
                    if (video.place != null) {
                        video.place = places.get(video.place.id);
                    }
                    videos.add(video);
                }
            }
            return new PagedResult<>(videos, hasMore, anchor);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to movies from JSON result: %s", this.response.getRawBody());
            throw new ApiCauseException(e.getMessage());
        }
    }
}
