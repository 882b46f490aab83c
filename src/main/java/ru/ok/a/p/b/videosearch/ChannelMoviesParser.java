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

/**
 * Reads one page of videos from the first element of "channel_movies".
 */
public class ChannelMoviesParser extends ResponseHolder<PagedResult<List<Video>>> {

    /**
     * Name of the flag that says another page exists. Callers whose response uses a different
     * field name change it with setHasMoreKey.
     */
    private String hasMoreKey = "has_more";
    private final ChannelItem source;

    public ChannelMoviesParser(JsonBody paramJsonBody, ChannelItem channelChannelItem) {
        super(paramJsonBody);
        this.source = channelChannelItem;
    }

    public void setHasMoreKey(String hasMoreKey) {
        this.hasMoreKey = hasMoreKey;
    }

    public PagedResult<List<Video>> parseMovies() throws ApiCauseException {
        try {
            DebugLog.debugFormat("get search video parse %s", this.response);
            // Only element 0 of "channel_movies" is read, and any further elements are ignored.
            JSONObject jsonObject = this.response.getJsonObject().getJSONArray("channel_movies").getJSONObject(0);
            Map<String, User> hashMap1 = new HashMap<>();
            Map<String, SimpleUser> hashMap2 = new HashMap<>();
            // Owner maps are seeded only from the channel source, never from the response. A full
            // User is preferred, and a SimpleUser is used only when the source has no User. Videos
            // owned by anyone else get no user or group.
            if (this.source != null) {
                if (this.source.getUser() != null) {
                    hashMap1.put(this.source.getUser().uid, this.source.getUser());
                } else if (this.source.getSimpleUser() != null) {
                    hashMap2.put(this.source.getSimpleUser().getId(), this.source.getSimpleUser());
                }
            }
            // An absent flag reads as false and an absent anchor as "".
            boolean hasMore = jsonObject.optBoolean(this.hasMoreKey);
            String anchor = jsonObject.optString("anchor");
            JSONObject jsonObject3 = jsonObject.optJSONObject("entities");
            // Places are keyed by "id", so a later entry with the same id replaces an earlier one.
            Map<String, Place> hashMap3 = new HashMap<>();
            if (jsonObject3 != null) {
                JSONArray optJSONArray = jsonObject3.optJSONArray("places");
                for (int i = 0; optJSONArray != null && i < optJSONArray.length(); i++) {
                    JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                    String optString = optJSONObject.optString("name");
                    String string = optJSONObject.optString("id");
                    Address parsePlace = VideoListParser.parsePlace(optJSONObject);
                    hashMap3.put(string, new Place.Builder(string).setName(optString).setAddress(parsePlace).build());
                }
            }
            List<Video> arrayList = new ArrayList<>();
            if (jsonObject.has("videos")) {
                JSONArray videosJArr = jsonObject.getJSONArray("videos");
                for (int i = 0; i < videosJArr.length(); i++) {
                    JSONObject videoJObj = videosJArr.getJSONObject(i);
                    Video parse = new VideoJsonParser(videoJObj, hashMap1, hashMap2, hashMap3).parse();
                    // The place is looked up again by its id. If the map has no such entry, it
                    // becomes null and any id-only placeholder is dropped.
                    if (parse.place != null) {
                        parse.place = hashMap3.get(parse.place.id);
                    }
                    arrayList.add(parse);
                }
            }
            return new PagedResult<>(arrayList, hasMore, anchor);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to movies from JSON result: %s", this.response.getRawBody());
            throw new ApiCauseException(e.getMessage());
        }
    }
}
