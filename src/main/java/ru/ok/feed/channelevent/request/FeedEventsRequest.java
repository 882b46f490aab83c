/*
 * Describes a feedback.get API call for one page of events. The constructor fixes the page size,
 * the anchor, the direction and the requested fields, and it joins the FieldSpec arguments into
 * one string with FieldsBuilder. fillParams then writes these values, together with the fixed
 * ok_live pattern set, into the request builder. FeedField lists the fields that can be requested,
 * each as a field name under an entity prefix such as video, user, place, like_summary or comment.
 */
package ru.ok.feed.channelevent.request;

import android.text.TextUtils;

import ru.ok.api.util.fields.FieldSpec;
import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.geo.Direction;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

/**
 * Create new feedback.get request
 * @see {@link UnreadEventsCountRequest}
 */
public class FeedEventsRequest extends BaseRequest {
    private final int count;
    private final String anchor;
    private final Direction direction;
    private final String fields;

    /**
     * direction must not be null, because fillParams calls getValue on it. anchor may be null or
     * empty, and then no anchor parameter is sent.
     */
    public FeedEventsRequest(int count, String anchor, Direction direction, FieldSpec... fields) {
        this.count = count;
        this.anchor = anchor;
        this.direction = direction;

        // The field string is built once here, so each call to fillParams reuses it without
        // rebuilding.
        FieldsBuilder fieldBuilder = new FieldsBuilder();
        fieldBuilder.add(fields);
        this.fields = fieldBuilder.build();
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // The pattern set, count, fields and direction are sent on every call; only the anchor is
        // conditional.
        builder.putString(ApiParam.PATTERNSET, "ok_live")
                .putInt(ApiParam.COUNT, count)
                .putString(ApiParam.FIELDS, fields)
                .putString(ApiParam.DIRECTION, direction.getValue());
        // An empty or null anchor omits the parameter entirely rather than sending an empty value.
        if (!TextUtils.isEmpty(anchor)) {
            builder.putString(ApiParam.ANCHOR, anchor);
        }
    }

    @Override
    public String getMethod() {
        return "feedback.get";
    }

    /***
     * The map of feedback get fields
     */
    public enum FeedField implements FieldSpec {
        /**
         * The same field name may appear under different prefixes, for example id under video and
         * place, or INTERNAL_PIC_ALLOW_EMPTY under video and user, so the constant names keep them
         * apart.
         */
        ID("id", "video"), TITLE("title", "video"), DURATION("duration", "video"), GROUP_ID("group_id", "video"),
        OWNER_ID("owner_id", "video"), COMMENT_COUNT("comments_count", "video"), CONTENT_TYPE("content_type", "video"),
        LIKES_COUNT("likes_count", "video"), THUMBNAIL("thumbnail_url", "video"),
        THUMBNAIL_SMALL("small_thumbnail_url", "video"), THUMBNAIL_BIG("big_thumbnail_url", "video"),
        THUMBNAIL_HIGH("high_thumbnail_url", "video"), THUMBNAIL_HD("hd_thumbnail_url", "video"),
        COLLAGE("collage", "video"), TOTAL_VIEWS("total_views", "video"), DAILY_VIEWS("daily_views", "video"),
        LIVE_STREAM("live_stream", "video"), ONLINE_VIEWERS("online_viewers", "video"), CREATED("created_ms", "video"),
        STATUS("status", "video"), ONLINE_CHAT("online_chat", "video"), INTERNAL_PIC_ALLOW_EMPTY_MOVIE("INTERNAL_PIC_ALLOW_EMPTY", "video"),
        PERMALINK("permalink", "video"), PLACES_REF("place_ref", "video"), DISCUSSION("discussion_summary", "video"),

        LIKE_COUNT("like_count", "like_summary"), LIKE_SELF("self", "like_summary"),
        LIKE_LAST_DATE("like_last_date_ms", "like_summary"), LIKE_ID("like_id", "like_summary"),

        PLACE_NAME("name", "place"), PLACE_CITY("city", "place"),
        PLACE_ID("id", "place"), COUNTRY("country", "place"),

        UID("uid", "user"), FIRST_NAME("first_name", "user"), LAST_NAME("last_name", "user"),
        NAME("name", "user"), GENDER("gender", "user"), BIRTHDAY("birthday", "user"),
        AGE("age", "user"), SHOW_LOCK("show_lock", "user"), INTERNAL_PIC_ALLOW_EMPTY_USER("INTERNAL_PIC_ALLOW_EMPTY", "user"),
        ONLINE("online", "user"), PIC_50x50("pic50x50", "user"), PIC_190x190("pic190x190", "user"),
        PHOTO_ID("photo_id", "user"), pic640x480("pic640x480", "user"),
        BIG_PIC("pic_full", "user"), PIC_2("pic_2", "user"), LOCATION("location", "user"),
        URL_PROFILE("url_profile", "user"), user_ref("ref", "user"),

        /**
         * COMMENTS uses * as its field name under the comment prefix, and attachments is listed as
         * its own field.
         */
        COMMENTS("*", "comment"), COMMENTS_ATTACH("attachments", "comment");

        final private String name;
        final private String prefix;

        /**
         * Each constant stores its name and prefix, which getName and getPrefix return for
         * FieldsBuilder.
         */
        FeedField(String name, String prefix) {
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
}
