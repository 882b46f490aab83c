/*
 * Turns the JSON of a quick search batch into a SearchResult. parse first gathers user and group
 * owners from their own batch responses, then parses one search answer per requested type into a
 * SearchItem, passing those owners down, and finally fills the user and group channel maps from
 * the channel response by position. parseItem lays the answer's own entities over the shared
 * owners, then walks its found list in order, keeping only ids whose entity is present.
 */
package ru.ok.api.search.parser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.channels.ChannelsParser;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupInfoParser;
import ru.ok.a.p.b.videosearch.VideoJsonParser;
import ru.ok.a.p.b.videosearch.VideoListParser;
import ru.ok.api.search.model.EntityType;
import ru.ok.api.search.model.SearchItem;
import ru.ok.api.search.model.SearchResult;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.net.error.ApiCauseException;
import ru.ok.places.place.Place;

/**
 * Reads search.quick answers: {found: [{entity_type, entity_id}], anchor, has_more, entities: {users, groups, videos, places}}.
 */
public final class SearchResultParser {

    private SearchResultParser() {
    }

    /**
     * A quick search batch: one "search_quick_response" per type (an array when there are several, in the order
     * given), owners of the videos from "users_getInfo_response"/"group_getInfo_response", and the live channels of
     * the users and then the groups found from "video_getChannel_response".
     */
    public static SearchResult parse(JSONObject batch, EntityType... types) throws JSONException, ApiCauseException {
        Map<String, User> users = UserListParser.parseUserMap(batch.optJSONArray("users_getInfo_response"));
        Map<String, SimpleUser> groups = new HashMap<>();
        for (SimpleUser group : GroupInfoParser.parse(batch.optJSONArray("group_getInfo_response"))) {
            groups.put(group.uid, group);
        }
        SearchResult result = new SearchResult();
        // With several types the answers come as an array matched to types by index; when it is
        // not an array, every iteration reads the same single object.
        JSONArray answers = batch.optJSONArray("search_quick_response");
        for (int i = 0; i < types.length; i++) {
            JSONObject answer = answers != null ? answers.getJSONObject(i) : batch.getJSONObject("search_quick_response");
            result.items.add(parseItem(answer, types[i], users, groups));
        }
        JSONArray channels = batch.optJSONArray("video_getChannel_response");
        if (channels != null) {
            // Entry 0 is taken as the users' channels and entry 1 as the groups'; a missing entry
            // or a non-object one is skipped by putChannels.
            putChannels(channels.optJSONObject(0), result.userChannels);
            putChannels(channels.optJSONObject(1), result.groupChannels);
        }
        return result;
    }

    private static void putChannels(JSONObject answer, Map<String, Channel2> channels) {
        JSONArray array = answer == null ? null : answer.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            Channel2 channel = ChannelsParser.parseChannel(array.optJSONObject(i));
            // A later channel with the same owner id replaces an earlier one.
            channels.put(channel.ownerId, channel);
        }
    }

    /**
     * One search.quick answer as a section of the given type; video owners not in the answer's entities are looked
     * up in the given maps.
     */
    public static SearchItem parseItem(JSONObject answer, EntityType type, Map<String, User> users,
                                       Map<String, SimpleUser> groups) throws JSONException, ApiCauseException {
        JSONObject entities = answer.optJSONObject("entities");
        // Copies keep this answer's entities out of the caller's maps and out of the batch's other
        // answers; an entity here overrides a shared one with the same id.
        Map<String, User> allUsers = new HashMap<>(users);
        Map<String, SimpleUser> allGroups = new HashMap<>(groups);
        Map<String, Place> places = new HashMap<>();
        Map<String, JSONObject> videos = new HashMap<>();
        if (entities != null) {
            allUsers.putAll(UserListParser.parseUserMap(entities.optJSONArray("users")));
            for (SimpleUser group : GroupInfoParser.parse(entities.optJSONArray("groups"))) {
                allGroups.put(group.uid, group);
            }
            JSONArray placesArray = entities.optJSONArray("places");
            for (int i = 0; placesArray != null && i < placesArray.length(); i++) {
                JSONObject place = placesArray.getJSONObject(i);
                String id = place.optString("id");
                // Each place is rebuilt from its id, name and the address VideoListParser reads
                // from the same object.
                places.put(id, new Place.Builder(id).setName(place.optString("name")).setAddress(VideoListParser.parsePlace(place)).build());
            }
            JSONArray videosArray = entities.optJSONArray("videos");
            for (int i = 0; videosArray != null && i < videosArray.length(); i++) {
                videos.put(videosArray.getJSONObject(i).optString("id"), videosArray.getJSONObject(i));
            }
        }

        // A null fallback means a missing anchor stays null, and a missing has_more reads as
        // false.
        SearchItem item = new SearchItem(type, answer.optString("anchor", null), answer.optBoolean("has_more"));
        JSONArray found = answer.optJSONArray("found");
        for (int i = 0; found != null && i < found.length(); i++) {
            JSONObject ref = found.getJSONObject(i);
            String id = ref.optString("entity_id");
            // Found order is kept in each list; an id with no matching entity, or an unknown
            // entity_type, is skipped.
            switch (ref.optString("entity_type")) {
                case "USER":
                    if (allUsers.containsKey(id)) item.users.add(allUsers.get(id));
                    break;
                case "GROUP":
                    if (allGroups.containsKey(id)) item.groups.add(allGroups.get(id));
                    break;
                // The section type, not entity_type, picks the list: VIDEO entries of a VIDEO_LIVE
                // section go to live.
                case "VIDEO":
                    if (videos.containsKey(id)) {
                        // The merged user, group and place maps are passed, so owners from this
                        // answer and from the batch's getInfo responses are both available.
                        Video video = VideoJsonParser.parseVideo(videos.get(id), allUsers, allGroups, places);
                        if (video.place != null) {
                            // Swaps the parsed place for the one built from this answer's entities
                            // with the same id; when none matches, the video's place becomes null.
                            video.place = places.get(video.place.id);
                        }
                        (type == EntityType.VIDEO_LIVE ? item.live : item.videos).add(video);
                    }
                    break;
            }
        }
        return item;
    }
}
