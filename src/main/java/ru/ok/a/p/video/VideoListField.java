/*
 * Lists the fields that video list requests can ask for, each as an API field name plus the prefix
 * of the object it belongs to. VideoUtils builds field strings from these constants.
 */
package ru.ok.a.p.video;

import ru.ok.api.util.fields.FieldSpec;

public enum VideoListField implements FieldSpec {
    ID("id", "video"),
    TITLE("title", "video"),
    DURATION("duration", "video"),
    GROUP_ID("group_id", "video"),
    OWNER_ID("owner_id", "video"),
    COMMENT_COUNT("comments_count", "video"),
    CONTENT_TYPE("content_type", "video"),
    LIKES_COUNT("likes_count", "video"),
    THUMBNAIL("thumbnail_url", "video"),
    THUMBNAIL_SMALL("small_thumbnail_url", "video"),
    THUMBNAIL_BIG("big_thumbnail_url", "video"),
    THUMBNAIL_HIGH("high_thumbnail_url", "video"),
    THUMBNAIL_HD("hd_thumbnail_url", "video"),
    /**
     * In VideoUtils.allFields, the flag picks either this field or the five sized thumbnail
     * fields, never both sets.
     */
    THUMBNAIL_BASE("base_thumbnail_url", "video"),
    COLLAGE("collage", "video"),
    TOTAL_VIEWS("total_views", "video"),
    LIVE_MOVIE_STATS("live_movie_stats", "video"),
    DAILY_VIEWS("daily_views", "video"),
    LIVE_STREAM("live_stream", "video"),
    ONLINE_VIEWERS("online_viewers", "video"),
    CREATED("created_ms", "video"),
    STATUS("status", "video"),
    ONLINE_CHAT("online_chat", "video"),
    INTERNAL_PIC_ALLOW_EMPTY("INTERNAL_PIC_ALLOW_EMPTY", "video"),
    PERMALINK("permalink", "video"),
    /**
     * LIKE_COUNT, LIKE_SELF, LIKE_LAST_DATE and LIKE_ID belong to like_summary, and PLACE_NAME,
     * PLACE_CITY, PLACE_ID and COUNTRY belong to place. The rest, including LIKES_COUNT and
     * PLACES_REF, belong to video.
     */
    LIKE_COUNT("like_count", "like_summary"),
    LIKE_SELF("self", "like_summary"),
    LIKE_LAST_DATE("like_last_date_ms", "like_summary"),
    LIKE_ID("like_id", "like_summary"),
    PLACES_REF("place_ref", "video"),
    PLACE_NAME("name", "place"),
    PLACE_CITY("city", "place"),
    PLACE_ID("id", "place"),
    COUNTRY("country", "place");

    private final String name;
    private final String prefix;

    VideoListField(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }
}
