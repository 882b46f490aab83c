/*
 * Turns one JSON response that holds a channel list and a feedback page into a paged list of
 * channel events. parse first builds lookup maps of users, groups, places, videos and comments
 * from the shared entities object. It then keys channels by owner id and parses each event through
 * FeedEventParser with those maps, attaching the actor's channel. The maps are built in this order
 * because the video parser needs users, groups and places, and the comment parser needs users. Any
 * JSONException is logged with the raw JSON and rethrown as ApiCauseException.
 */
package ru.ok.feed.channelevent.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.feed.channelevent.ChannelEvent;
import ru.ok.feed.channelevent.model.EventType;
import ru.ok.feed.channelevent.model.FeedEvent;
import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.collection.CommentsParser;
import ru.ok.net.error.ApiCauseException;
import ru.ok.geo.PagedResult;
import ru.ok.api.place.parse.entity.PlaceParser;
import ru.ok.response.JsonHolder;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.response.GroupsResponseParser;
import ru.ok.a.n.parser.response.UsersResponseParser;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.app.channel.ChannelParser;
import ru.ok.app.video.parser.list.VideoListParser;
import ru.ok.json2.DebugLog;

/**
 * Parser for feedback events and their channels
 */
public class ChannelEventsParser extends JsonHolder<PagedResult<List<ChannelEvent>>> {
    public ChannelEventsParser(JSONObject json) {
        super(json);
    }

    @Override
    public PagedResult<List<ChannelEvent>> parse() throws ApiCauseException {
        try {
            // Both responses are required, because getJSONObject throws JSONException when either
            // is missing.
            JSONObject channelJson = json.getJSONObject("video_getChannel_response");
            JSONObject feedJson = json.getJSONObject("feedback_get_response");
            JSONArray events = feedJson.optJSONArray("events");

            // With no events array the result is an empty page with no more pages and a null
            // anchor, and the entities are never parsed.
            if (events == null) {
                return new PagedResult<>(Collections.<ChannelEvent>emptyList(), false, null);
            }

            List<ChannelEvent> eventList = new ArrayList<>();
            // A missing anchor reads as an empty string, and a missing has_more reads as false.
            String anchor = feedJson.optString("anchor");
            boolean hasMore = feedJson.optBoolean("has_more");
            // Once events exist, entities is required.
            JSONObject entities = feedJson.getJSONObject("entities");

            Map<String, User> users = new UsersResponseParser().parseAll(entities);

            // Groups with a null entity or an empty id are rejected; the rest are keyed by their
            // own id, so a later group with the same id replaces the earlier one.
            Map<String, SimpleUser> groups = new GroupsResponseParser() {
                @Override
                protected boolean putEntity(JSONObject json, SimpleUser entity, Map<String, SimpleUser> entities) {
                    if (entity == null || TextUtils.isEmpty(entity.getId())) {
                        return false;
                    }
                    entities.put(entity.getId(), entity);
                    return true;
                }
            }.parseAll(entities);

            Map places = new PlaceParser().parseAll(entities);

            // Videos are keyed by their id, which FeedEventParser looks up with an event's
            // subject_id.
            Map<String, Video> videos = new VideoListParser(users, groups, places){
                @Override
                protected boolean putEntity(JSONObject json, Video entity, Map<String, Video> entities) {
                    if (entity == null || TextUtils.isEmpty(entity.id)) {
                        return false;
                    }

                    entities.put(entity.id, entity);
                    return true;
                }
            }.parseAll(entities);

            // Comments are keyed by the entity's ref string rather than a comment id, so an
            // event's action_ref can find them; entities without a ref are left out.
            Map<String, Comment> comments = new CommentsParser(users) {
                @Override
                protected boolean putEntity(JSONObject jsonEntity, Comment entity, Map<String, Comment> map) {
                    if (jsonEntity == null) {
                        return false;
                    }
                    String ref = jsonEntity.optString("ref");
                    if (!TextUtils.isEmpty(ref)) {
                        map.put(ref, entity);
                        return true;
                    }
                    return false;
                }
            }.parseAll(entities);

            // Channels are keyed by their owner's id; a later channel of the same owner replaces
            // the earlier one.
            Map<String, Channel2> channelMap = new HashMap<>();
            // channels is optional, and without it every event gets a null channel.
            JSONArray channels = channelJson.optJSONArray("channels");
            if (channels != null) {
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject jsonChannel = channels.getJSONObject(i);
                    Channel2 channel = new ChannelParser(jsonChannel).parse();
                    channelMap.put(channel.ownerId, channel);
                }
            }

            for (int i = 0; i < events.length(); i++) {
                JSONObject eventJson = events.getJSONObject(i);
                FeedEvent<Video> event = new FeedEventParser(eventJson, users, videos,comments).parse();

                // An event of an unknown type (null) is skipped; if it is subscription we don't need content
                if (event.type == null || event.type != EventType.SUBSCRIPTION && event.content == null) {
                    continue;
                }

                Channel2 channel = null;
                // The actor's channel, found by the actor's user id.
                if (event.user != null) {
                    // An actor with no channel in channelMap, or an actor that could not be
                    // resolved, leaves the channel null, and the event is still added.
                    channel = channelMap.get(event.user.getId());
                }
                eventList.add(new ChannelEvent(channel, event));
            }

            // hasMore and anchor are passed through unchanged from the feedback response for the
            // caller's next request.
            return new PagedResult<>(eventList, hasMore, anchor);
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to get events from JSON result: %s", json.toString());
            throw new ApiCauseException(e.getMessage());
        }
    }

}
