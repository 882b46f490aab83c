package ru.ok.feed.channelevent.parser;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

import ru.ok.feed.channelevent.model.EventType;
import ru.ok.feed.channelevent.model.FeedEvent;
import ru.ok.comments.model.Comment;
import ru.ok.net.error.ApiCauseException;
import ru.ok.response.JsonHolder;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;

/**
 * Parser for feed event response from feedback.get methods
 */
class FeedEventParser extends JsonHolder<FeedEvent> {
    private final Map<String, User> users;
    private final Map<String, Video> videos;
    private final Map<String, Comment> comments;

    /**
     * @param json JSONObject
     * @param users maps user refs to users
     * @param videos map content ids to content objects
     * @param comments maps action refs to comments
     */
    FeedEventParser(JSONObject json, Map<String, User> users, Map<String, Video> videos, Map<String, Comment> comments) {
        super(json);
        this.users = users;
        this.videos = videos;
        this.comments = comments;
    }

    /**
     * Parser for event field in    @see {@link ru.ok.feed.channelevent.request.FeedEventsRequest }
     *
     * @return FeedEvent
     * @throws ApiCauseException
     */
    @Override
    public FeedEvent<Video> parse() throws ApiCauseException {
        return parseEvent(json, users, videos, comments);
    }

    /**
     * Missing fields read as empty strings or 0, so an unresolved ref gives a null user, content
     * or comment instead of an exception.
     */
    private static FeedEvent<Video> parseEvent(JSONObject json, Map<String, User> users, Map<String, ? extends Video> videos, Map<String, Comment> comments) {
        long timestamp = json.optLong("timestamp");
        String actionRef = json.optString("action_ref");
        String type = json.optString("type");
        String actorRef = json.optString("actor_ref");
        String subjectType = json.optString("subject_type");
        String subjectId = json.optString("subject_id");

        User user = resolveActor(actorRef, users);

        EventType eventType = parseType(type);

        Video content = null;
        // Only MOVIE subjects are looked up. Any other subject type leaves content null, and
        // ChannelEventsParser then drops the event unless it is a subscription.
        if (subjectType.equals("MOVIE")) {
            content = videos.get(subjectId);
        }
        Comment comment = null;
        // action_ref is matched against the "ref" keys that ChannelEventsParser uses for the
        // comments map.
        if (!TextUtils.isEmpty(actionRef)){
            comment = comments.get(actionRef);
        }

        return new FeedEvent<Video>(eventType, user, timestamp, comment, content);
    }

    private static User resolveActor(String actorRef, Map<String, User> users) {
        return !TextUtils.isEmpty(actorRef) ? users.get(actorRef) : null;
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for an empty or unlisted type.
     * That is not a JSONException, so it is caught here: such a type reads as null, and
     * ChannelEventsParser skips the event.
     */
    private static EventType parseType(String type) {
        try {
            return EventType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
