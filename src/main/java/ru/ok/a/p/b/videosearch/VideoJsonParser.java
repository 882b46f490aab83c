/*
 * Turns one video JSON object into a Video. parseVideo reads scalar fields with opt getters, so
 * missing keys fall back to empty strings or zero. Nested parts (broadcast stats, likes, live
 * stream, discussion, video URLs) are built by their own parsers. The owner user, the group and
 * the place are resolved by id from maps the caller built. Thumbnails are then collected from
 * fixed fields with known sizes and sorted. The instance form only stores the maps for a later
 * parse() call, so list parsers can reuse one set of maps for every video.
 */
package ru.ok.a.p.b.videosearch;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.ok.comments.model.DiscussionInfo;
import ru.ok.comments.parser.DiscussionInfoParser;
import ru.ok.net.error.ApiCauseException;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.a.like.parse.LikeInfoParser;
import ru.ok.places.place.Place;
import ru.ok.response.JsonHolder;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.VideoUrls;
import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.sharing.VideoInfo;
import ru.ok.video.parser.VideoUrlsParser;
import ru.ok.a.p.b.live.LiveStreamParser;
import ru.ok.a.p.b.stats.VideoStatsParser;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.json2.JsonHelper;

public final class VideoJsonParser extends JsonHolder<Video> {
    /**
     * Lookup maps keyed by id. Any of them may be null, and the matching link on the Video then
     * stays null.
     */
    private Map<String, User> users;
    private Map<String, SimpleUser> groups;
    private Map<String, Place> places;


    public VideoJsonParser(JSONObject jsonObject, Map<String, User> users, Map<String, SimpleUser> groups, Map<String, Place> places) {
        super(jsonObject);
        this.users = users;
        this.groups = groups;
        this.places = places;
    }

    @Override
    public Video parse() throws ApiCauseException {
        return parseVideo(this.json, this.users, this.groups, this.places);
    }

    public static Video parseVideo(JSONObject json, Map<String, User> users, Map<String, SimpleUser> groups, Map<String, Place> places) throws ApiCauseException {
        Broadcast broadcastStats = null;
        String id = json.optString("id");
        String contentType = json.optString("content_type");
        String title = json.optString("title");
        int duration = json.optInt("duration");
        String groupId = json.optString("group_id");
        String userId = json.optString("owner_id");
        int commentsCount = json.optInt("comments_count");
        String collage = json.optString("collage");
        int totalViews = json.optInt("total_views");
        int dailyViews = json.optInt("daily_views");
        long createdTime = json.optLong("created_ms");
        String status = json.optString("status");
        String permalink = json.optString("permalink");
        int height = json.optInt("height");
        int width = json.optInt("width");
        JSONObject jsonLiveStreamStats = json.optJSONObject("live_movie_stats");
        // Broadcast stats are never null. They are the full stats when "live_movie_stats" is an
        // object; otherwise a zeroed Broadcast that carries only "song_count" when that key is
        // present, or all zeros when it is not.
        if (jsonLiveStreamStats != null) {
            broadcastStats = VideoStatsParser.parseStats(jsonLiveStreamStats);
        } else if (json.has("song_count")) {
            broadcastStats = new Broadcast(0, 0, 0L, 0, json.optInt("song_count"));
        } else {
            broadcastStats = new Broadcast(0, 0, 0L, 0, 0);
        }
        JSONObject jsonLikeSummary = json.optJSONObject("like_summary");
        // Likes stay null when neither "like_summary" nor "likes_count" is present. A bare count
        // yields a LikeInfo holding only that count, with the other arguments null, zero or false.
        LikeInfo videoLikeInfo = null;
        if (jsonLikeSummary != null) {
            videoLikeInfo = new LikeInfoParser(jsonLikeSummary).parse();
        } else if (json.has("likes_count")) {
            videoLikeInfo = new LikeInfo(json.optInt("likes_count"), null, 0L, false, false);
        }
        JSONObject jsonLiveStreamInfo = json.optJSONObject("live_stream");
        VideoInfo liveStreamInfo = jsonLiveStreamInfo != null ? new LiveStreamParser(jsonLiveStreamInfo).parse() : null;
        JSONObject jsonDiscussionSummary = json.optJSONObject("discussion_summary");
        DiscussionInfo discussionSummary = jsonDiscussionSummary != null ? new DiscussionInfoParser(jsonDiscussionSummary).parse() : null;
        Place place = null;
        String placeRef = json.optString("place_ref");
        // The map is looked up with the raw reference. On a miss, a Place is built from the
        // reference with the length of "place_" cut from its start, so "place_42" gives id "42".
        if (!TextUtils.isEmpty(placeRef) && places != null) {
            place = places.get(placeRef);
            if (place == null) {
                place = new Place(placeRef.substring("place_".length()));
            }
        }
        User user = null;
        // An empty id skips the lookup, and an id that is not in the map also leaves the owner
        // null.
        if (users != null && !TextUtils.isEmpty(userId)) {
            user = users.get(userId);
        }
        SimpleUser group = null;
        if (groups != null && !TextUtils.isEmpty(groupId)) {
            group = groups.get(groupId);
        }
        VideoUrls urlVideoUrls = VideoUrlsParser.parseVideoUrls(json);
        // The null fallback keeps this field null when the key is absent, unlike the other string
        // fields, which default to empty strings.
        String bigUrl = json.optString("base_thumbnail_url", null);
        Video movie = new Video(id, contentType, title, duration, createdTime, group, user, commentsCount, collage, totalViews, dailyViews, permalink, videoLikeInfo, liveStreamInfo, MovieStatus.fromString(status), place, width, height, urlVideoUrls, discussionSummary, broadcastStats, bigUrl);
        // Thumbnails are appended to the constructed Video's own list, so that list is mutated in
        // place after construction.
        addThumbnails(json, movie.thumbnails);
        return movie;
    }

    /**
     * Each known thumbnail field is paired with nominal dimensions, for example 1280x720 for HD
     * and 720x1280 for the portrait field. The list is then sorted by MovieTag's natural order, so
     * the insertion order here does not decide the final order. Entries already in the list are
     * sorted together with the new ones.
     */
    public static void addThumbnails(JSONObject jsonObject, List<MovieTag> thumbnails) {
        addThumbnail(jsonObject, thumbnails, VideoGetRequest.VideoField.THUMBNAIL_HD.getName(), 1280, 720);
        addThumbnail(jsonObject, thumbnails, VideoGetRequest.VideoField.THUMBNAIL_HIGH.getName(), 960, 540);
        addThumbnail(jsonObject, thumbnails, VideoGetRequest.VideoField.THUMBNAIL_BIG.getName(), 720, 405);
        addThumbnail(jsonObject, thumbnails, VideoGetRequest.VideoField.THUMBNAIL_SMALL.getName(), 128, 72);
        addThumbnail(jsonObject, thumbnails, VideoGetRequest.VideoField.THUMBNAIL.getName(), 240, 135);
        addThumbnail(jsonObject, thumbnails, VideoGetRequest.VideoField.THUMBNAIL_PORTRET.getName(), 720, 1280);
        Collections.sort(thumbnails);
    }

    /**
     * A null result from the helper means the field is unusable, and no tag is added.
     */
    private static void addThumbnail(JSONObject jsonObject, List<MovieTag> thumbnails, String fieldName, int width, int height) {
        String url = JsonHelper.optString(jsonObject, fieldName);
        if (url != null) {
            thumbnails.add(new MovieTag(url, width, height));
        }
    }
}
