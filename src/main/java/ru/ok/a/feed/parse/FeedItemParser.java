/*
 * Turns one feed item JSON object into a FeedPage by resolving its reference strings against
 * entity maps parsed earlier from the same response. parseFeed reads the scalar fields and the
 * optional discussion summary. It then sends actor, owner and author refs through parseAuthors,
 * comment refs through parseComments and target refs through parseVideos. Each helper calls
 * parseRef to classify a "kind:id" string and looks the whole ref up in the map for that kind. The
 * instance form only stores the maps and forwards to parseFeed, so both forms give the same result
 * for the same inputs.
 */
package ru.ok.a.feed.parse;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.comments.model.Comment;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.comments.parser.DiscussionInfoParser;
import ru.ok.net.error.ApiCauseException;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.feed.stream.model.FeedType;
import ru.ok.response.JsonHolder;
import ru.ok.model.Profile;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;

class FeedItemParser extends JsonHolder<FeedPage> {

    /**
     * Lookup tables keyed by the full reference string, for example "user:42", exactly as it
     * appears in the item's ref arrays; the instance keeps them only to pass them into parseFeed.
     */
    private Map<String, SimpleUser> groups;
    private Map<String, User> users;
    private Map<String, Video> videos;
    private Map<String, Comment> comments;

    FeedItemParser(final JSONObject json,
                   final Map<String, User> users, final Map<String, SimpleUser> groups,
                   final Map<String, Video> videos, final Map<String, Comment> comments) {
        super(json);
        this.users = users;
        this.groups = groups;
        this.videos = videos;
        this.comments = comments;
    }

    @Override
    public FeedPage<Video> parse() throws ApiCauseException {
        return parseFeed(json, users, groups, videos, comments);
    }

    public static FeedPage<Video> parseFeed(final JSONObject json,
                                            final Map<String, User> users, final Map<String, SimpleUser> groups,
                                            final Map<String, Video> videos, final Map<String, Comment> comments)
            throws ApiCauseException {
        // Missing scalar keys fall back to org.json defaults: 0 for date_ms and type, and an empty
        // string for delete_id and feed_stat_info.
        final long timestamp = json.optLong("date_ms");
        final int typeId = json.optInt("type");
        final String deleteToken = json.optString("delete_id");
        final String feedStatInfo = json.optString("feed_stat_info");
        final JSONObject discussionJSON = json.optJSONObject("discussion_summary");
        // The discussion summary is optional; when it is absent, discussionInfo stays null rather
        // than becoming an empty object.
        final DiscussionInfo discussionInfo = discussionJSON == null ? null : new DiscussionInfoParser(discussionJSON).parse();

        // Any of these ref arrays may be absent; the helpers then return an empty list, not null.
        final JSONArray actorRefs = json.optJSONArray("actor_refs");
        final JSONArray ownerRefs = json.optJSONArray("owner_refs");
        final JSONArray authorRefs = json.optJSONArray("author_refs");
        final JSONArray targetRefs = json.optJSONArray("target_refs");
        final JSONArray commentRefs = json.optJSONArray("comment_refs");

        final List<Profile> actors = parseAuthors(actorRefs, users, groups);
        final List<Profile> owners = parseAuthors(ownerRefs, users, groups);
        final List<Profile> authors = parseAuthors(authorRefs, users, groups);
        final List<Comment> targetComments = parseComments(commentRefs, comments);

        final List<Video> videoList;
        // Only video refs in target_refs are kept; user, group or comment targets are dropped
        // here.
        videoList = parseVideos(targetRefs, videos);

        // FeedType.fromId receives 0 when the type key is missing.
        final FeedType type = FeedType.fromId(typeId);

        return new FeedPage<>(type, timestamp, owners, actors, authors, targetComments, deleteToken, feedStatInfo,discussionInfo,videoList);
    }

    /**
     * Builds the profile list in array order, keeping only user refs found in users and group refs
     * found in groups. For example, ["user:42", "video:7", "group:9"] yields users.get("user:42")
     * and then groups.get("group:9"). The video ref is skipped without error, as is any ref whose
     * entity is absent from its map.
     */
    private static List<Profile> parseAuthors(final JSONArray array,
                                              final Map<String, User> users, final Map<String, SimpleUser> groups) {
        final List<Profile> authors = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final String authorId = array.optString(i);
                if (!TextUtils.isEmpty(authorId)) {
                    final Pair<EntityType, String> typeAndId = parseRef(authorId);
                    if (typeAndId != null) {
                        Profile profile = null;
                        switch (typeAndId.first) {
                            case User:
                                // The lookup key is the whole ref, not the id part returned by
                                // parseRef.
                                profile = users.get(authorId);
                                break;
                            case Group:
                                profile = groups.get(authorId);
                                break;
                            case Video:
                            case Comment:
                                break;
                            case Unknown:
                                break;
                        }
                        if (profile != null) {
                            authors.add(profile);
                        }
                    }
                }
            }
        }
        return authors;
    }

    /**
     * Follows the same walk as parseAuthors but keeps only video refs present in videos, in array
     * order; a null array gives an empty list.
     */
    private static List<Video> parseVideos(final JSONArray array, final Map<String, Video> videos) {
        final List<Video> videosList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final String videoId = array.optString(i);
                if (!TextUtils.isEmpty(videoId)) {
                    final Pair<EntityType, String> typeAndId = parseRef(videoId);
                    if (typeAndId != null) {
                        switch (typeAndId.first) {
                            case Video:
                                final Video video = videos.get(videoId);
                                if (video != null) {
                                    videosList.add(video);
                                }
                                break;
                            case User:
                            case Group:
                            case Comment:
                            case Unknown:
                                break;
                        }
                    }
                }
            }
        }
        return videosList;
    }

    /**
     * Splits a ref on colons and accepts only exactly two parts; the first part picks the
     * EntityType, and unrecognized prefixes map to Unknown rather than being rejected. For
     * example, "group:9" gives (Group, "9") and "photo:5" gives (Unknown, "5"). "user" and "a:b:c"
     * give null, and so does "user:", because String.split drops the trailing empty part.
     */
    private static Pair<EntityType, String> parseRef(final String ref) {
        final String[] chunks = ref.split(":");
        if (chunks.length == 2) {
            final EntityType type;
            switch (chunks[0]) {
                case "user":
                    type = EntityType.User;
                    break;
                case "group":
                    type = EntityType.Group;
                    break;
                case "video":
                    type = EntityType.Video;
                    break;
                case "comment":
                    type = EntityType.Comment;
                    break;
                default:
                    type = EntityType.Unknown;
                    break;
            }
            final String id = chunks[1];
            return new Pair<>(type, id);
        }
        return null;
    }

    /**
     * Kinds of ref prefix that parseRef recognizes; Unknown covers every other prefix so that each
     * helper can ignore it in its switch.
     */
    private enum EntityType {User, Group, Video, Comment, Unknown}

    /**
     * Keeps comment refs present in comments, in array order; other kinds and unmatched refs are
     * dropped.
     */
    private static List<Comment> parseComments(final JSONArray array, final Map<String, Comment> comments) {
        final List<Comment> commentsList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final String commentId = array.optString(i);
                if (!TextUtils.isEmpty(commentId)) {
                    final Pair<EntityType, String> typeAndId = parseRef(commentId);
                    if (typeAndId != null) {
                        switch (typeAndId.first) {
                            case Comment:
                                final Comment comment = comments.get(commentId);
                                if (comment != null) {
                                    commentsList.add(comment);
                                }
                                break;
                            case Video:
                            case User:
                            case Group:
                            case Unknown:
                                break;
                        }
                    }
                }
            }
        }
        return commentsList;
    }
}
